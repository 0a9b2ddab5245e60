/*
 * Callback that receives the Model chosen when the user picks one.
 */
package com.lge.hmdplayer.opengl.model;

public interface PickerListener {
	public void onSelectedModel(Model object);
}
