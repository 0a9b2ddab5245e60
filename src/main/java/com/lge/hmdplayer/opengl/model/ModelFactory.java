/*
 * Builds and places the scene objects of an OpenGL video player through static overloads chosen by
 * their argument lists. (context, type) gives a Model, (context, string, type) a TextBox,
 * (context, type, boolean) a PickableObject, the five-float form a Model sized from the screen,
 * and createFadeEffectObject a FadeEffectObject. The four create overloads each switch on
 * ModelType, construct the object and configure it through chained calls that return the object,
 * typically initScale, then initTranslate, then a texture or colour. A type an overload does not
 * handle is logged and rejected with UnsupportedOperationException, so a ModelType can be valid in
 * one overload and fail in another. The class keeps no state besides its log tag.
 */
package com.lge.hmdplayer.opengl.model;

import android.content.Context;

import com.lge.hmdplayer.R;
import com.lge.hmdplayer.opengl.model.basic.Quad;
import com.lge.hmdplayer.util.VLog;

/**
 * Factory class for creating Model object
 *
 */
public class ModelFactory {
    /**
     * Every VLog call in this class uses this tag, so creation and rejection messages share one
     * label.
     */
    private static final String TAG = "ModelFactory";

    /**
     * Builds the models that need only a context: SPHERE, and the SUBTITLE variant that is scaled
     * by SUBTITLE_360_RATIO rather than sized from screen dimensions. SCREEN and all UI types are
     * rejected here because they are built by the other overloads.
     */
    public static Model create(Context context, ModelType type) throws UnsupportedOperationException {
        Model model = null;
        // A null type throws NullPointerException at this switch, before any log line is written.
        switch(type) {
            // SPHERE gets no scale or translate chain, so whatever the Sphere constructor sets is
            // what the caller receives.
            case SPHERE:
                VLog.d(TAG, "create sphere type model");
                model = new Sphere(context);
                break;
            case SUBTITLE:
                VLog.d(TAG, "create VR subtitle type model");
                // The ratio is applied through initScale and then through scale on x and y, while
                // z stays at 1. The five-float overload builds SUBTITLE from screen dimensions
                // instead and makes neither call.
                model = new SubtitleRenderModel(context)
                        .initScale(ModelConstants.SUBTITLE_360_RATIO, ModelConstants.SUBTITLE_360_RATIO, 1.0f)
                        .scale(ModelConstants.SUBTITLE_360_RATIO, ModelConstants.SUBTITLE_360_RATIO, 1.0f);
                break;
            // Everything else is logged at error level and rejected, including SCREEN, which needs
            // the screen dimensions of the five-float overload.
            default:
                VLog.e(TAG, "not supported model : type = "+type );
                throw new UnsupportedOperationException(
                        "Model type " + type + " is not supported");
        }
        // Reached only after a case assigned a new model, because the default branch throws
        // instead of falling through with null.
        return model;
    }

    /**
     * Builds a text label from string, where the type chooses the box size, the placement and, for
     * some types, a selected-text colour. Labels paired with buttons reuse the button's x constant
     * but take their own y. For example, THEME_HOMETHEATER uses HOMETHEATER_BUTTON_X_POSITION both
     * here and in the PickableObject overload, so the text shares the button's horizontal
     * position.
     */
    public static TextBox create(Context context, String string, ModelType type) throws UnsupportedOperationException {
        TextBox textModel = null;
        VLog.d(TAG, "create textbox");
        // A null type throws NullPointerException here, after the debug line above has already
        // been logged.
        switch(type) {
            // The four THEME cases differ only in the x constant. They share
            // THEME_TEXTBOX_INIT_WIDTH/HEIGHT, THEME_TEXTBOX_Y_POSITION and the selected colour
            // resource, so a new theme needs its own x constant here and the matching one in the
            // button overload.
            case THEME_SIMPLE_SCREEN:
                VLog.d(TAG, "create Simple screen theme textbox");
                // Cases that pass four arguments leave bitmap width, height and font size to
                // TextBox. Cases such as PLACE_TEXTBOX pass those three values as extra arguments.
                textModel = new TextBox(context, type, string,true)
                        .initScale(ModelConstants.THEME_TEXTBOX_INIT_WIDTH, ModelConstants.THEME_TEXTBOX_INIT_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.BASIC_BUTTON_X_POSITION, ModelConstants.THEME_TEXTBOX_Y_POSITION, 0.0f)
                        .initTextSelectedColor(R.color.color_view_mode_text_selected);
                break;
            case THEME_HOMETHEATER:
                VLog.d(TAG, "create hometheater theme textbox");
                textModel = new TextBox(context, type, string,true)
                        .initScale(ModelConstants.THEME_TEXTBOX_INIT_WIDTH, ModelConstants.THEME_TEXTBOX_INIT_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.HOMETHEATER_BUTTON_X_POSITION, ModelConstants.THEME_TEXTBOX_Y_POSITION, 0.0f)
                        .initTextSelectedColor(R.color.color_view_mode_text_selected);
                break;
            case THEME_PLANET_THEATER:
                VLog.d(TAG, "create prince theme textbox");
                textModel = new TextBox(context, type, string,true)
                        .initScale(ModelConstants.THEME_TEXTBOX_INIT_WIDTH, ModelConstants.THEME_TEXTBOX_INIT_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.PRINCE_BUTTON_X_POSITION, ModelConstants.THEME_TEXTBOX_Y_POSITION, 0.0f)
                        .initTextSelectedColor(R.color.color_view_mode_text_selected);
                break;
            case THEME_THEATER:
                VLog.d(TAG, "create theater theme textbox");
                textModel = new TextBox(context, type, string,true)
                        .initScale(ModelConstants.THEME_TEXTBOX_INIT_WIDTH, ModelConstants.THEME_TEXTBOX_INIT_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.THEATER_BUTTON_X_POSITION, ModelConstants.THEME_TEXTBOX_Y_POSITION, 0.0f)
                        .initTextSelectedColor(R.color.color_view_mode_text_selected);
                break;
            // PLACE_TEXTBOX and SELECT_VIEW_TEXTBOX use the seven-argument constructor with their
            // own bitmap width, height and font size constants. Unlike the theme and conversion
            // labels, they set no selected-text colour.
            case PLACE_TEXTBOX:
                VLog.d(TAG, "create place textbox");
                textModel = new TextBox(context, type, string,true, ModelConstants.PLACE_TEXTBOX_BITMAP_WIDTH, ModelConstants.PLACE_TEXTBOX_BITMAP_HEIGHT, ModelConstants.PLACE_TEXTBOX_FONTSIZE)
                        .initScale(ModelConstants.PLACE_TEXTBOX_INIT_WIDTH, ModelConstants.PLACE_TEXTBOX_INIT_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.PLACE_TEXTBOX_X_POSITION, ModelConstants.PLACE_TEXTBOX_Y_POSITION, 0.0f);
                break;
            case SELECT_VIEW_TEXTBOX:
                VLog.d(TAG, "create select view textbox");
                textModel = new TextBox(context, type, string,true, ModelConstants.SELECT_VIEW_TEXTBOX_BITMAP_WIDTH, ModelConstants.SELECT_VIEW_TEXTBOX_BITMAP_HEIGHT, ModelConstants.SELECT_VIEW_TEXTBOX_FONTSIZE)
                        .initScale(ModelConstants.SELECT_VIEW_TEXTBOX_INIT_WIDTH, ModelConstants.SELECT_VIEW_TEXTBOX_INIT_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.SELECT_VIEW_TEXTBOX_X_POSITION, ModelConstants.SELECT_VIEW_TEXTBOX_Y_POSITION, 0.0f);
                break;
            // The four CONVERSION cases mirror the theme cases. They share the CONV_TEXTBOX size,
            // CONV_TEXTBOX_Y_POSITION and the selected colour, and each uses an x constant that
            // the button overload also uses for the matching conversion button.
            case CONVERSION_2D_ORIGINAL:
                VLog.d(TAG, "create real3D original textbox");
                textModel = new TextBox(context, type, string,true)
                        .initScale(ModelConstants.CONV_TEXTBOX_INIT_WIDTH, ModelConstants.CONV_TEXTBOX_INIT_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.CONV_2D_ORIGINAL_BUTTON_X_POSITION, ModelConstants.CONV_TEXTBOX_Y_POSITION, 0.0f)
                        .initTextSelectedColor(R.color.color_view_mode_text_selected);
                break;
            case CONVERSION_2D_VR:
                VLog.d(TAG, "create real3D original textbox");
                textModel = new TextBox(context, type, string,true)
                        .initScale(ModelConstants.CONV_TEXTBOX_INIT_WIDTH, ModelConstants.CONV_TEXTBOX_INIT_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.CONV_2D_VR_BUTTON_X_POSITION, ModelConstants.CONV_TEXTBOX_Y_POSITION, 0.0f)
                        .initTextSelectedColor(R.color.color_view_mode_text_selected);
                break;
            case CONVERSION_3D_ORIGINAL:
                VLog.d(TAG, "create real3D original textbox");
                textModel = new TextBox(context, type, string,true)
                        .initScale(ModelConstants.CONV_TEXTBOX_INIT_WIDTH, ModelConstants.CONV_TEXTBOX_INIT_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.CONV_3D_ORIGINAL_BUTTON_X_POSITION, ModelConstants.CONV_TEXTBOX_Y_POSITION, 0.0f)
                        .initTextSelectedColor(R.color.color_view_mode_text_selected);
                break;
            case CONVERSION_3D_VR:
                VLog.d(TAG, "create real3D original textbox");
                textModel = new TextBox(context, type, string,true)
                        .initScale(ModelConstants.CONV_TEXTBOX_INIT_WIDTH, ModelConstants.CONV_TEXTBOX_INIT_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.CONV_3D_VR_BUTTON_X_POSITION, ModelConstants.CONV_TEXTBOX_Y_POSITION, 0.0f)
                        .initTextSelectedColor(R.color.color_view_mode_text_selected);
                break;
            // The two REAL3D guide cases differ only in their x and y constants. Both take bitmap
            // size from the REAL3D_GUIDE_TEXTBOX_BITMAP constants and text size from
            // REAL3D_GUIDE_TEXT_SIZE, and neither sets a selected colour.
            case ORIGINAL_REAL_3D_GUIDE_TEXTBOX:
                VLog.d(TAG, "create real3D original textbox");
                textModel = new TextBox(context, type, string,true, ModelConstants.REAL3D_GUIDE_TEXTBOX_BITMAP_WIDTH, ModelConstants.REAL3D_GUIDE_TEXTBOX_BITMAP_HEIGHT, ModelConstants.REAL3D_GUIDE_TEXT_SIZE)
                        .initScale(ModelConstants.REAL3D_GUIDE_TEXTBOX_WIDTH, ModelConstants.REAL3D_GUIDE_TEXTBOX_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.ORIGINAL_REAL3D_GUIDE_TEXTBOX_X_POSITION, ModelConstants.ORIGINAL_REAL3D_GUIDE_TEXTBOX_Y_POSITION, 0.0f);
                break;
            case VR_REAL_3D_GUIDE_TEXTBOX:
                VLog.d(TAG, "create real3D original textbox");
                textModel = new TextBox(context, type, string,true, ModelConstants.REAL3D_GUIDE_TEXTBOX_BITMAP_WIDTH, ModelConstants.REAL3D_GUIDE_TEXTBOX_BITMAP_HEIGHT, ModelConstants.REAL3D_GUIDE_TEXT_SIZE)
                        .initScale(ModelConstants.REAL3D_GUIDE_TEXTBOX_WIDTH, ModelConstants.REAL3D_GUIDE_TEXTBOX_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.VR_REAL3D_GUIDE_TEXTBOX_X_POSITION, ModelConstants.VR_REAL3D_GUIDE_TEXTBOX_Y_POSITION, 0.0f);
                break;
            // CURTIME and TOTTIME pass false as the fourth constructor argument and share
            // TIMES_WIDTH, TIMES_HEIGHT and TIMES_Y_POSITION. The two time readouts therefore sit
            // on one row and differ only by CUR_TIMES_X_POSITION versus TOT_TIMES_X_POSITION.
            case CURTIME:
                VLog.d(TAG, "create curtime textbox");
                textModel = new TextBox(context, type, string, false)
                        .initScale(ModelConstants.TIMES_WIDTH, ModelConstants.TIMES_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.CUR_TIMES_X_POSITION, ModelConstants.TIMES_Y_POSITION, 0.0f);
                break;
            case TOTTIME:
                VLog.d(TAG, "create tottime textbox");
                textModel = new TextBox(context, type, string, false)
                        .initScale(ModelConstants.TIMES_WIDTH, ModelConstants.TIMES_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.TOT_TIMES_X_POSITION, ModelConstants.TIMES_Y_POSITION, 0.0f);
                break;
            // The three voice-command labels share their size and
            // VOICE_COMMAND_TEXTBOX_Y_POSITION, and line up with the REW, PLAY and FF buttons of
            // the PickableObject overload. Rewind and fast forward reuse REW_BUTTON_X_POSITION and
            // FF_BUTTON_X_POSITION, and play/pause uses x 0, where PLAY is placed.
            case VOICE_COMMAND_REWIND:
                VLog.d(TAG, "create text box voice command rewind");
                textModel = new TextBox(context, type, string, true)
                        .initScale(ModelConstants.VOICE_COMMAND_TEXTBOX_INIT_WIDTH, ModelConstants.VOICE_COMMAND_TEXTBOX_INIT_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.REW_BUTTON_X_POSITION, ModelConstants.VOICE_COMMAND_TEXTBOX_Y_POSITION, 0.0f);
                break;
            // Unlike the rewind and fast-forward labels, this one passes false as the fourth
            // constructor argument.
            case VOICE_COMMAND_PLAY_PAUSE:
                VLog.d(TAG, "create text box voice command play/pause");
                textModel = new TextBox(context, type, string, false)
                        .initScale(ModelConstants.VOICE_COMMAND_TEXTBOX_INIT_WIDTH, ModelConstants.VOICE_COMMAND_TEXTBOX_INIT_HEIGHT, 1.0f)
                        .initTranslate(0.0f, ModelConstants.VOICE_COMMAND_TEXTBOX_Y_POSITION, 0.0f);
                break;
            case VOICE_COMMAND_FAST_FORWARD:
                VLog.d(TAG, "create text box voice command fast forward");
                textModel = new TextBox(context, type, string, true)
                        .initScale(ModelConstants.VOICE_COMMAND_TEXTBOX_INIT_WIDTH, ModelConstants.VOICE_COMMAND_TEXTBOX_INIT_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.FF_BUTTON_X_POSITION, ModelConstants.VOICE_COMMAND_TEXTBOX_Y_POSITION, 0.0f);
                break;
            // FINETUNE passes false and supplies its own bitmap width, bitmap height and font
            // size. It is scaled and placed only by FINETUNE constants.
            case FINETUNE:
                VLog.d(TAG, "create finetune textbox");
                textModel = new TextBox(context, type, string, false, ModelConstants.FINETUNE_TEXTBOX_BITMAP_WIDTH, ModelConstants.FINETUNE_TEXTBOX_BITMAP_HEIGHT, ModelConstants.FINETUNE_TEXTBOX_FONTSIZE)
                        .initScale(ModelConstants.FINETUNE_WIDTH, ModelConstants.FINETUNE__HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.FINETUNE_X_POSITION, ModelConstants.FINETUNE_Y_POSITION, 0.0f);
                break;
            // CONNECTING_TEXTBOX and BUFFERING_TEXTBOX pass the literals 450, 450 and 23 in the
            // slots where other cases pass bitmap width, bitmap height and font size constants,
            // and both scale by a literal 0.5 on x and y. The two cases match except for their
            // translate constants.
            case CONNECTING_TEXTBOX:
                VLog.d(TAG, "create connecting textbox");
                textModel = new TextBox(context, type, string,true, 450,450,23)
                        .initScale(0.5f, 0.5f, 1.0f)
                        .initTranslate(ModelConstants.CONNECTING_VIEW_TEXTBOX_X_POSITION, ModelConstants.CONNECTING_TEXTBOX_Y_POSITION, 0.0f);
                break;
            case BUFFERING_TEXTBOX:
                VLog.d(TAG, "create buffering textbox");
                textModel = new TextBox(context, type, string, true,450,450,23)
                        .initScale(0.5f, 0.5f, 1.0f)
                        .initTranslate(ModelConstants.BUFFERING_TEXTBOX_X_POSITION, ModelConstants.BUFFERING_TEXTBOX_Y_POSITION, 0.0f);
                break;
            // Covers every type without a label case, such as SPHERE, SUBTITLE, SCREEN or
            // button-only types like PLAY.
            default:
                VLog.e(TAG, "not supported model : type = "+type );
                throw new UnsupportedOperationException(
                        "Model type " + type + " is not supported");
        }
        // As in the other overloads, this returns only a value assigned by a case.
        return textModel;
    }

    /**
     * Builds quad-based models: buttons, progress and volume bars, the reticle and the loading
     * spinner. Each case pairs a new Quad with a scale, a translation and, in most cases, an
     * ordered drawable array handed to setTexture. The theme, conversion, REAL3D and spinner cases
     * use the four-argument PickableObject constructor with true, and the rest use the
     * three-argument form.
     */
    public static PickableObject create(Context context, ModelType type, boolean pickable) throws UnsupportedOperationException {
        PickableObject pickableObject = null;
        // A null type throws NullPointerException here, as in the other overloads.
        switch(type) {
            // Every theme and conversion button gets a three-drawable array ending in
            // btn_square_outline. Sizing and y are shared within each group, so only the x
            // constant tells the buttons apart. setTexture receives the drawables in array order,
            // so swapping entries changes which image sits at each index.
            case THEME_SIMPLE_SCREEN:
                pickableObject = new PickableObject(context, type, new Quad(), true)
                        .initScale(ModelConstants.THEME_BUTTON_WIDTH, ModelConstants.THEME_BUTTON_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.BASIC_BUTTON_X_POSITION, ModelConstants.THEME_BUTTON_Y_POSITION, 0.0f).
                        setTexture(new int[] {R.drawable.btn_video_home_bt_nor
                                , R.drawable.btn_video_home_bt_sel
                                , R.drawable.btn_square_outline});
                break;
            case THEME_HOMETHEATER:
                pickableObject = new PickableObject(context, type, new Quad(), true)
                        .initScale(ModelConstants.THEME_BUTTON_WIDTH, ModelConstants.THEME_BUTTON_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.HOMETHEATER_BUTTON_X_POSITION, ModelConstants.THEME_BUTTON_Y_POSITION, 0.0f).
                        setTexture(new int[] {R.drawable.btn_video_home_ht_nor
                                , R.drawable.btn_video_home_ht_sel
                                , R.drawable.btn_square_outline});
                break;
            case THEME_PLANET_THEATER:
                pickableObject = new PickableObject(context, type, new Quad(), true)
                        .initScale(ModelConstants.THEME_BUTTON_WIDTH, ModelConstants.THEME_BUTTON_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.PRINCE_BUTTON_X_POSITION, ModelConstants.THEME_BUTTON_Y_POSITION, 0.0f).
                        setTexture(new int[] {R.drawable.btn_video_home_myplanet_nor
                                , R.drawable.btn_video_home_myplanet_sel
                                , R.drawable.btn_square_outline});
                break;
            case THEME_THEATER:
                // This array is named before the chain rather than written inline, but it has the
                // same shape as the other theme arrays: two button drawables and then the square
                // outline.
                int[] threaterImageArray = {R.drawable.btn_video_home_theater_nor,
                        R.drawable.btn_video_home_theater_sel,
                        R.drawable.btn_square_outline};
                pickableObject = new PickableObject(context, type, new Quad(), true)
                        .initScale(ModelConstants.THEME_BUTTON_WIDTH, ModelConstants.THEME_BUTTON_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.THEATER_BUTTON_X_POSITION, ModelConstants.THEME_BUTTON_Y_POSITION, 0.0f).
                        setTexture(threaterImageArray);
                break;
            // Conversion buttons use CONV_BUTTON_WIDTH/HEIGHT and CONV_BUTTON_Y_POSITION. Their
            // labels in the TextBox overload use the CONV_TEXTBOX size and y with the same x
            // constants.
            case CONVERSION_2D_ORIGINAL:
                pickableObject = new PickableObject(context, type, new Quad(), true)
                        .initScale(ModelConstants.CONV_BUTTON_WIDTH, ModelConstants.CONV_BUTTON_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.CONV_2D_ORIGINAL_BUTTON_X_POSITION, ModelConstants.CONV_BUTTON_Y_POSITION, 0.0f).
                        setTexture(new int[] {R.drawable.btn_video_2d_original_normal
                                , R.drawable.btn_video_2d_original_pressed
                                , R.drawable.btn_square_outline});
                break;
            case CONVERSION_2D_VR:
                pickableObject = new PickableObject(context, type, new Quad(), true)
                        .initScale(ModelConstants.CONV_BUTTON_WIDTH, ModelConstants.CONV_BUTTON_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.CONV_2D_VR_BUTTON_X_POSITION, ModelConstants.CONV_BUTTON_Y_POSITION, 0.0f).
                        setTexture(new int[] {R.drawable.btn_video_2d_360_normal
                                , R.drawable.btn_video_2d_360_pressed
                                , R.drawable.btn_square_outline});
                break;
            case CONVERSION_3D_ORIGINAL:
                pickableObject = new PickableObject(context, type, new Quad(), true)
                        .initScale(ModelConstants.CONV_BUTTON_WIDTH, ModelConstants.CONV_BUTTON_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.CONV_3D_ORIGINAL_BUTTON_X_POSITION, ModelConstants.CONV_BUTTON_Y_POSITION, 0.0f).
                        setTexture(new int[] {R.drawable.btn_video_3d_original_normal
                                , R.drawable.btn_video_3d_original_pressed
                                , R.drawable.btn_square_outline});
                break;
            case CONVERSION_3D_VR:
                pickableObject = new PickableObject(context, type, new Quad(), true)
                        .initScale(ModelConstants.CONV_BUTTON_WIDTH, ModelConstants.CONV_BUTTON_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.CONV_3D_VR_BUTTON_X_POSITION, ModelConstants.CONV_BUTTON_Y_POSITION, 0.0f).
                        setTexture(new int[] {R.drawable.btn_video_3d_360_normal
                                , R.drawable.btn_video_3d_360_pressed
                                , R.drawable.btn_square_outline});
                break;
            // The three progress bars share width, height, x 0 and y, and none of them receives a
            // texture here. Only PROGRESSBARBACK moves off z 0, by
            // PROGRESSBARBACK_INIT_Z_POSITION, which separates it in depth from the other two bars
            // occupying the same rectangle at z 0.
            case PROGRESSBARBACK:
                pickableObject = new PickableObject(context, type, new Quad())
                        .initScale(ModelConstants.PROGRESSBAR_INIT_WIDTH, ModelConstants.PROGRESSBAR_INIT_HIEGHT, 1.0f)
                        .initTranslate(0.0f, ModelConstants.PROGRESSBAR_INIT_Y_POSITION, ModelConstants.PROGRESSBARBACK_INIT_Z_POSITION);
                break;
            case SECOND_PROGRESSBAR:
                pickableObject = new PickableObject(context, type, new Quad())
                        .initScale(ModelConstants.PROGRESSBAR_INIT_WIDTH, ModelConstants.PROGRESSBAR_INIT_HIEGHT, 1.0f)
                        .initTranslate(0.0f, ModelConstants.PROGRESSBAR_INIT_Y_POSITION, 0.0f);
                break;
            case PROGRESSBAR:
                pickableObject = new PickableObject(context, type, new Quad())
                        .initScale(ModelConstants.PROGRESSBAR_INIT_WIDTH, ModelConstants.PROGRESSBAR_INIT_HIEGHT, 1.0f)
                        .initTranslate(0.0f, ModelConstants.PROGRESSBAR_INIT_Y_POSITION, 0.0f);
                break;
            // VOLUME_BTN gets five drawables in this order: sound, sound off, headphone, headphone
            // off and bt. Any code that selects one of them by index depends on this order, so
            // keep it when editing.
            case VOLUME_BTN:
                int[] volumeImageArray = {R.drawable.ic_t_sound,
                                        R.drawable.ic_t_sound_off,
                                        R.drawable.ic_t_headphone,
                                        R.drawable.ic_t_headphone_off,
                                        R.drawable.ic_t_bt};
                pickableObject = new PickableObject(context, type, new Quad())
                                .initScale(ModelConstants.VOLUME_BUTTON_WIDTH, ModelConstants.VOLUME_BUTTON_HEIGHT, 1.0f)
                                .initTranslate(ModelConstants.VOLUME_BUTTON_X_POSITION, ModelConstants.VOLUME_BUTTON_Y_POSITION, 0.0f)
                                .setTexture(volumeImageArray);
                break;
            // VOLUME_BAR and VOLUME_BAR_BACK repeat the progress bar pattern: identical size and
            // x/y, with only the back bar offset in z, by VOLUMESBARBACK_INIT_Z_POSITION.
            case VOLUME_BAR:
                pickableObject = new PickableObject(context, type, new Quad())
                        .initScale(ModelConstants.VOLUMESBAR_INIT_WIDTH, ModelConstants.VOLUMESBAR_INIT_HIEGHT, 1.0f)
                        .initTranslate(ModelConstants.VOLUMESBAR_INIT_X_POSITION, ModelConstants.VOLUMESBAR_INIT_Y_POSITION, 0.0f);
                break;
            case VOLUME_BAR_BACK:
                pickableObject = new PickableObject(context, type, new Quad())
                        .initScale(ModelConstants.VOLUMESBAR_INIT_WIDTH, ModelConstants.VOLUMESBAR_INIT_HIEGHT, 1.0f)
                        .initTranslate(ModelConstants.VOLUMESBAR_INIT_X_POSITION, ModelConstants.VOLUMESBAR_INIT_Y_POSITION, ModelConstants.VOLUMESBARBACK_INIT_Z_POSITION);
                break;
            // The reticle gets two drawables, cursor and cursor_action. It is translated to x 0, y
            // 0 with a literal z of 0.01, offset from the z of 0 that most other models here use.
            case RETICLE:
                int[] reticleImageArray = {R.drawable.cursor, R.drawable.cursor_action};
                pickableObject = new PickableObject(context, type, new Quad())
                                .initScale(ModelConstants.RETICLE_WIDTH, ModelConstants.RETICLE_HEIGHT, 1.0f)
                                .initTranslate(0.0f,0.0f,0.01f)
                                .setTexture(reticleImageArray);
                break;
            // REW, PLAY and FF share BUTTON_WIDTH, BUTTON_HEIGHT and BUTTON_Y_OFFSET, with PLAY at
            // x 0 and the other two at REW_BUTTON_X_POSITION and FF_BUTTON_X_POSITION. Each of
            // their texture arrays ends in btn_circle_outline.
            case REW:
                int[] rewImageArray = {R.drawable.btn_video_previous_normal, R.drawable.btn_circle_outline};
                pickableObject = new PickableObject(context, type, new Quad())
                        .initScale(ModelConstants.BUTTON_WIDTH, ModelConstants.BUTTON_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.REW_BUTTON_X_POSITION, ModelConstants.BUTTON_Y_OFFSET, 0.0f)
                        .setTexture(rewImageArray);
                break;
            case PLAY:
                // PLAY lists the pause drawable before the play drawable, so index 0 holds the
                // pause image. REW and FF have a single icon plus the outline, two entries each.
                int[] playImageArray = {R.drawable.btn_video_pause_normal, R.drawable.btn_video_play_normal,
                        R.drawable.btn_circle_outline};
                pickableObject = new PickableObject(context, type, new Quad())
                        .initScale(ModelConstants.BUTTON_WIDTH, ModelConstants.BUTTON_HEIGHT, 1.0f)
                        .initTranslate(0.0f, ModelConstants.BUTTON_Y_OFFSET, 0.0f)
                        .setTexture(playImageArray);
                break;
            case FF:
                pickableObject = new PickableObject(context, type, new Quad())
                        .initScale(ModelConstants.BUTTON_WIDTH, ModelConstants.BUTTON_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.FF_BUTTON_X_POSITION, ModelConstants.BUTTON_Y_OFFSET, 0.0f)
                        .setTexture(new int[] {R.drawable.btn_video_next_normal,
                                R.drawable.btn_circle_outline});
                break;
            // THEME_SETTING and MODE_SETTING_BTN sit on the same BUTTON_Y_OFFSET row and size as
            // the transport buttons. Their arrays end in the square outline instead of the circle
            // outline.
            case THEME_SETTING:
                int[] settingImageArray = {R.drawable.btn_video_theme_normal
                                        , R.drawable.btn_square_outline};
                pickableObject = new PickableObject(context, type, new Quad())
                        .initScale(ModelConstants.BUTTON_WIDTH, ModelConstants.BUTTON_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.SETTING_BUTTON_X_POSITION, ModelConstants.BUTTON_Y_OFFSET, 0.0f)
                        .setTexture(settingImageArray);
                break;
            case MODE_SETTING_BTN:
                int[] modeImageArray = {R.drawable.btn_video_setting_normal
                        , R.drawable.btn_square_outline};
                // MODE_SETTING_BTN takes its x from the literal -0.21 rather than a ModelConstants
                // value, so editing button positions in ModelConstants does not move it.
                pickableObject = new PickableObject(context, type, new Quad())
                        .initScale(ModelConstants.BUTTON_WIDTH, ModelConstants.BUTTON_HEIGHT, 1.0f)
                        .initTranslate(-0.21f, ModelConstants.BUTTON_Y_OFFSET, 0.0f)
                        .setTexture(modeImageArray);
                break;
            // The REAL3D buttons come in ORIGINAL and VR sets that use the same drawables, sizes
            // and y, and differ only in their x constants. Their arrays end in
            // btn_sub_setting_outline rather than the square or circle outline.
            case ORIGINAL_REAL3D_SBS_LR_BTN:
                int[] real3dSbsLRImageArray = {R.drawable.btn_video_3d_left_right_normal,
                                                R.drawable.btn_video_3d_left_right_pressed,
                                                R.drawable.btn_sub_setting_outline};
                pickableObject = new PickableObject(context, type, new Quad(),true)
                        .initScale(ModelConstants.REAL3D_BUTTON_WIDTH, ModelConstants.REAL3D_BUTTON_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.ORIGINAL_REAL3D_LR_BUTTON_X_POSITION, ModelConstants.REAL3D_BUTTON_Y_POSITION, 0.0f)
                        .setTexture(real3dSbsLRImageArray);
                break;
            case ORIGINAL_REAL3D_TB_BTN:
                int[] real3dTbImageArray = {R.drawable.btn_video_3d_top_down_normal,
                                            R.drawable.btn_video_3d_top_down_pressed,
                                            R.drawable.btn_sub_setting_outline};
                pickableObject = new PickableObject(context, type, new Quad(),true)
                        .initScale(ModelConstants.REAL3D_BUTTON_WIDTH, ModelConstants.REAL3D_BUTTON_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.ORIGINAL_REAL3D_TB_BUTTON_X_POSITION, ModelConstants.REAL3D_BUTTON_Y_POSITION, 0.0f)
                        .setTexture(real3dTbImageArray);
                break;
            // Each bubble has a single drawable, so its texture array holds just one entry.
            // Bubbles use REAL3D_BUBBLE sizing and y with an ORIGINAL or VR x constant.
            case ORIGINAL_REAL3D_BUBBLE:
                int[] bubbleImageArray = {R.drawable.bg_sub_video_3d};
                pickableObject = new PickableObject(context, type, new Quad(),true)
                        .initScale(ModelConstants.REAL3D_BUBBLE_WIDTH, ModelConstants.REAL3D_BUBBLE_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.ORIGINAL_REAL3D_BUBBLE_X_POSITION, ModelConstants.REAL3D_BUBBLE_Y_POSITION, 0.0f)
                        .setTexture(bubbleImageArray);
                break;
            case VR_REAL3D_SBS_LR_BTN:
                int[] vrReal3dSbsLRImageArray = {R.drawable.btn_video_3d_left_right_normal,
                                                R.drawable.btn_video_3d_left_right_pressed,
                                                R.drawable.btn_sub_setting_outline};
                pickableObject = new PickableObject(context, type, new Quad(),true)
                        .initScale(ModelConstants.REAL3D_BUTTON_WIDTH, ModelConstants.REAL3D_BUTTON_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.VR_REAL3D_LR_BUTTON_X_POSITION, ModelConstants.REAL3D_BUTTON_Y_POSITION, 0.0f)
                        .setTexture(vrReal3dSbsLRImageArray);
                break;
            case VR_REAL3D_TB_BTN:
                int[] vrReal3dTbImageArray = {R.drawable.btn_video_3d_top_down_normal,
                                                R.drawable.btn_video_3d_top_down_pressed,
                                                R.drawable.btn_sub_setting_outline};
                pickableObject = new PickableObject(context, type, new Quad(),true)
                        .initScale(ModelConstants.REAL3D_BUTTON_WIDTH, ModelConstants.REAL3D_BUTTON_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.VR_REAL3D_TB_BUTTON_X_POSITION, ModelConstants.REAL3D_BUTTON_Y_POSITION, 0.0f)
                        .setTexture(vrReal3dTbImageArray);
                break;
            case VR_REAL3D_BUBBLE:
                int[] bubbleImageArray2 = {R.drawable.bg_sub_video_3d};
                pickableObject = new PickableObject(context, type, new Quad(),true)
                        .initScale(ModelConstants.REAL3D_BUBBLE_WIDTH, ModelConstants.REAL3D_BUBBLE_HEIGHT, 1.0f)
                        .initTranslate(ModelConstants.VR_REAL3D_BUBBLE_X_POSITION, ModelConstants.REAL3D_BUBBLE_Y_POSITION, 0.0f)
                        .setTexture(bubbleImageArray2);
                break;
            // The spinner takes the transport button size and the same position as PLAY (x 0,
            // BUTTON_Y_OFFSET), with one drawable.
            case LOADING_SPINNER:
                int[] loadingImageArray = {R.drawable.ic_video_streaming_loading};
                pickableObject = new PickableObject(context, type, new Quad(),true)
                        .initScale(ModelConstants.BUTTON_WIDTH, ModelConstants.BUTTON_HEIGHT, 1.0f)
                        .initTranslate(0.0f, ModelConstants.BUTTON_Y_OFFSET, 0.0f)
                        .setTexture(loadingImageArray);
                break;
            // Rejects every type without a case here, including SPHERE, SCREEN, SUBTITLE and
            // label-only types such as CURTIME or FINETUNE.
            default:
                VLog.e(TAG, "not supported model : type = "+type );
                throw new UnsupportedOperationException(
                        "Model type " + type + " is not supported");
        }
        return pickableObject;
    }

    /**
     * Builds models whose geometry depends on the video screen. Only SUBTITLE and SCREEN are
     * accepted, and screenEdgeClearness reaches only Screen.
     */
    public static Model create(Context context, ModelType type,
                               float videoScreenWidth, float videoScreenHeight,
                               float screenBottomMargin, float screenDistance,
                               float screenEdgeClearness) throws UnsupportedOperationException {
        // Unlike the other overloads, the sizes come from the caller rather than ModelConstants,
        // and no scale or translate chain follows construction, so placement is left to the
        // constructors.
        Model model = null;
        switch(type) {
            // This SUBTITLE variant takes the same four screen values as Screen but not
            // screenEdgeClearness. The two-argument overload builds the ratio-scaled variant
            // instead.
            case SUBTITLE:
                VLog.d(TAG, "create 2D subtitle type model");
                model = new SubtitleRenderModel(context, videoScreenWidth, videoScreenHeight,
                        screenBottomMargin, screenDistance);
                break;
            case SCREEN:
                VLog.d(TAG, "create screen type model");
                model = new Screen(context, videoScreenWidth, videoScreenHeight,
                        screenBottomMargin, screenDistance, screenEdgeClearness);
                break;
            // Rejects SPHERE and all UI types, none of which is built from screen dimensions in
            // this class.
            default:
                VLog.e(TAG, "not supported model : type = " + type);
                throw new UnsupportedOperationException(
                        "Model type " + type + " is not supported");
        }
        // Reached only after a case assigned a model, since the default branch throws.
        return model;
    }

    /**
     * This entry takes no ModelType and has no switch, so it cannot reject a type. It only wraps
     * the constructor, which lets callers build this object through the same class as the other
     * scene objects.
     */
    public static FadeEffectObject createFadeEffectObject(final Context context) {
        return new FadeEffectObject(context);
    }

}
