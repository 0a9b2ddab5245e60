/*
 * Defines only public static final float and int constants, with no methods and no mutable state,
 * so any thread can read them in any order. Every field is a compile-time constant, so Java copies
 * its value into each class that reads it. After changing a value here, recompile every user, or
 * it keeps the old number. A few fields are defined from other fields, which keeps those pairs
 * equal whenever the source value changes.
 */
package com.lge.hmdplayer.opengl.model;

public class ModelConstants {
    public static final float THROESHOLD_ALPHA = 0.15f;
    
    /**
     * A negative value, 0.8 away from zero; the other negative z values below, -0.001 and -0.0005,
     * are far smaller in magnitude.
     */
    public static final float DEFAULT_DISTANCE_OF_Z = -0.8f;

    public static final float BUTTON_HEIGHT = 0.08f;
    public static final float BUTTON_WIDTH = 0.08f;
    /**
     * PRINCE (0.06) and HOMETHEATER (-0.06) mirror each other around zero, 0.12 apart, so moving
     * one alone breaks that symmetry.
     */
    public static final float PRINCE_BUTTON_X_POSITION = 0.06f;
    public static final float HOMETHEATER_BUTTON_X_POSITION = -0.06f;
    /**
     * SETTING and VR_REAL3D_TB share the value 0.21 but are separate literals, so changing one
     * does not move the other.
     */
    public static final float SETTING_BUTTON_X_POSITION = 0.21f;
    public static final float VR_REAL3D_TB_BUTTON_X_POSITION = 0.21f;
    public static final float VR_REAL3D_LR_BUTTON_X_POSITION = 0.15f;
    
    /**
     * REW at -0.09 mirrors FF at 0.09, and THEATER at -0.18 mirrors BASIC at 0.18, giving two
     * symmetric pairs about zero.
     */
    public static final float REW_BUTTON_X_POSITION = -0.09f;
    
    public static final float ORIGINAL_REAL3D_TB_BUTTON_X_POSITION = 0.09f;
    public static final float ORIGINAL_REAL3D_LR_BUTTON_X_POSITION = 0.03f;
    
    public static final float THEATER_BUTTON_X_POSITION = -0.18f;
    public static final float FF_BUTTON_X_POSITION = 0.09f;
    public static final float BASIC_BUTTON_X_POSITION = 0.18f;
    
    /**
     * The volume button is square, 0.052 by 0.052, which is 0.65 times the 0.08 BUTTON_WIDTH and
     * BUTTON_HEIGHT.
     */
    public static final float VOLUME_BUTTON_WIDTH = 0.052f;
    public static final float VOLUME_BUTTON_HEIGHT = 0.052f;
    public static final float VOLUME_BUTTON_X_POSITION = 0.32f;
    public static final float VOLUME_BUTTON_Y_POSITION = 0.22f;
    /**
     * Defined from VOLUME_BUTTON_X_POSITION, so any change to the volume button x value carries
     * over to this one.
     */
    public static final float VOLUMESBAR_INIT_X_POSITION = VOLUME_BUTTON_X_POSITION;

    public static final float BUTTON_Y_OFFSET = 0.09f;
    /**
     * Twice the magnitude of PROGRESSBARBACK_INIT_Z_POSITION (-0.001 against -0.0005).
     */
    public static final float VOLUMESBARBACK_INIT_Z_POSITION = -0.001f;
    public static final float VOLUMESBAR_INIT_Y_POSITION = 0.060000002f; // volume bar y position
    public static final float VOLUMESBAR_INIT_WIDTH = 0.014f;
    public static final float VOLUMESBAR_INIT_HIEGHT = 0.2f; // volume height
    
    public static final float TIMES_WIDTH = 0.2f;
    public static final float TIMES_HEIGHT = 0.2f;
    public static final float TIMES_Y_POSITION = -0.029999994f;
    
    /**
     * CUR and TOT sit at -0.2 and 0.2, which puts them 0.4 apart, while PROGRESSBAR_INIT_WIDTH is
     * 0.5.
     */
    public static final float CUR_TIMES_X_POSITION = -0.2f;
    public static final float TOT_TIMES_X_POSITION = 0.2f;
    public static final float PROGRESSBARBACK_INIT_Z_POSITION = -0.0005f;
    public static final float PROGRESSBAR_INIT_Y_POSITION = 0.0f;
    public static final float PROGRESSBAR_INIT_WIDTH = 0.5f;
    public static final float PROGRESSBAR_INIT_HIEGHT = 0.02f;
    
    public static final float FINETUNE_X_POSITION = 0.0f;
    public static final float FINETUNE_Y_POSITION = 0.17f;
    public static final float FINETUNE__HEIGHT = 0.56f;
    public static final float FINETUNE_WIDTH = 0.56f;
    /**
     * MIN and MAX bracket zero symmetrically, so the span between them is 1.0.
     */
    public static final float MAX_PITCH_VALUE = 0.5f;
    public static final float MIN_PITCH_VALUE = -0.5f;

    public static final float RETICLE_WIDTH = 0.025f;
    public static final float RETICLE_HEIGHT = 0.025f;
    
    public static final float THEME_TEXTBOX_Y_POSITION = 0.030000005f;
    public static final float CONV_TEXTBOX_Y_POSITION = 0.030000005f;
    
    /**
     * The CONV_BUTTON fields here, the THEME_BUTTON fields and REAL3D_BUBBLE_HEIGHT are defined
     * from BUTTON_Y_OFFSET, BUTTON_WIDTH and BUTTON_HEIGHT, so they follow any change to those
     * three.
     */
    public static final float CONV_BUTTON_Y_POSITION = BUTTON_Y_OFFSET;
    public static final float CONV_BUTTON_WIDTH = BUTTON_WIDTH;
    public static final float CONV_BUTTON_HEIGHT = BUTTON_HEIGHT;
    
    public static final float CONV_TEXTBOX_INIT_WIDTH = 0.15f;
    public static final float CONV_TEXTBOX_INIT_HEIGHT = 0.15f;
    
    public static final float TEXTBOX_WIDTH = 0.5f;
    public static final float TEXTBOX_HEIGHT = 0.5f;
    public static final float SUBTITLE_360_RATIO = 0.5f;

    public static final float REAL3D_BUBBLE_Y_POSITION = -0.019999996f;

    public static final float REAL3D_GUIDE_TEXTBOX_WIDTH = 0.375f;
    public static final float REAL3D_GUIDE_TEXTBOX_HEIGHT = 0.375f;
    
    public static final float ORIGINAL_REAL3D_BUBBLE_X_POSITION = 0.06f;
    public static final float VR_REAL3D_BUBBLE_X_POSITION = 0.18f;
    public static final float CONV_3D_ORIGINAL_BUTTON_X_POSITION = 0.06f;
    
    public static final float ORIGINAL_REAL3D_GUIDE_TEXTBOX_X_POSITION = 0.06f;
    
    public static final float VR_REAL3D_GUIDE_TEXTBOX_X_POSITION = 0.18f;

    public static final float REAL3D_BUBBLE_WIDTH = 0.14f;
    public static final float REAL3D_BUBBLE_HEIGHT = BUTTON_HEIGHT;

    public static final float CONV_2D_ORIGINAL_BUTTON_X_POSITION = -0.18f;
    /**
     * Defined from HOMETHEATER_BUTTON_X_POSITION, so its value is -0.06 and it moves with that
     * field.
     */
    public static final float CONV_2D_VR_BUTTON_X_POSITION = HOMETHEATER_BUTTON_X_POSITION;
    public static final float CONV_3D_VR_BUTTON_X_POSITION = 0.18f;

    public static final float ORIGINAL_REAL3D_GUIDE_TEXTBOX_Y_POSITION = -0.08f;

    public static final float VR_REAL3D_GUIDE_TEXTBOX_Y_POSITION = -0.08f;

    public static final float REAL3D_BUTTON_WIDTH = 0.06f;
    public static final float REAL3D_BUTTON_HEIGHT = 0.06f;
    /**
     * Like the other Y positions written with long fractions, this is a plain float literal; Java
     * rounds it to the nearest float at compile time.
     */
    public static final float REAL3D_BUTTON_Y_POSITION = -0.024999999f;

    public static final float THEME_BUTTON_Y_POSITION = BUTTON_Y_OFFSET;
    public static final float THEME_BUTTON_WIDTH = BUTTON_WIDTH;
    public static final float THEME_BUTTON_HEIGHT = BUTTON_HEIGHT;
    
    public static final float THEME_TEXTBOX_INIT_WIDTH = 0.15f;
    public static final float THEME_TEXTBOX_INIT_HEIGHT = 0.15f;
    
    
    public static final float BUFFERING_TEXTBOX_Y_POSITION = 0.02f;
    public static final float BUFFERING_TEXTBOX_X_POSITION = 0.0f;
    
    public static final float CONNECTING_VIEW_TEXTBOX_X_POSITION = 0.0f;
    
    public static final float PLACE_TEXTBOX_INIT_WIDTH = 0.5f;
    public static final float PLACE_TEXTBOX_INIT_HEIGHT = 0.5f;
    public static final float PLACE_TEXTBOX_X_POSITION = 0.0f;
    public static final float PLACE_TEXTBOX_Y_POSITION = 0.18f;
    
    public static final float SELECT_VIEW_TEXTBOX_INIT_WIDTH = 0.5f;
    public static final float SELECT_VIEW_TEXTBOX_INIT_HEIGHT = 0.5f;
    public static final float SELECT_VIEW_TEXTBOX_X_POSITION = 0.0f;
    public static final float SELECT_VIEW_TEXTBOX_Y_POSITION = 0.18f;

    
    public static final float CONNECTING_TEXTBOX_Y_POSITION = 0.02f;
    
    public static final float VOICE_COMMAND_TEXTBOX_INIT_WIDTH = 0.15f;
    public static final float VOICE_COMMAND_TEXTBOX_INIT_HEIGHT = 0.15f;
    public static final float VOICE_COMMAND_TEXTBOX_Y_POSITION = -0.007999994f;
    
    /**
     * The constants switch from float to int here.
     */
    public static final int REAL3D_GUIDE_TEXT_SIZE = 20;
    
    /**
     * Every bitmap size pair in the rest of the class is square at 450 by 450. Each value is its
     * own literal, so keeping the pairs matched means editing each field.
     */
    public static final int SELECT_VIEW_TEXTBOX_BITMAP_WIDTH = 450;

    public static final int SELECT_VIEW_TEXTBOX_BITMAP_HEIGHT = 450;
    
    /**
     * SELECT_VIEW and PLACE use font size 23, while FINETUNE at 147 uses 35; these are separate
     * literals.
     */
    public static final int SELECT_VIEW_TEXTBOX_FONTSIZE = 23;
    
    public static final int PLACE_TEXTBOX_BITMAP_WIDTH = 450;
    public static final int PLACE_TEXTBOX_BITMAP_HEIGHT = 450;

    public static final int PLACE_TEXTBOX_FONTSIZE = 23;
    
    public static final int FINETUNE_TEXTBOX_BITMAP_WIDTH = 450;
    public static final int FINETUNE_TEXTBOX_BITMAP_HEIGHT = 450;
    
    public static final int FINETUNE_TEXTBOX_FONTSIZE = 35;
    
    /**
     * These two fields complete the last 450 by 450 square pair and, like the others, are not tied
     * to any other field.
     */
    public static final int REAL3D_GUIDE_TEXTBOX_BITMAP_WIDTH = 450;
    public static final int REAL3D_GUIDE_TEXTBOX_BITMAP_HEIGHT = 450;
}
