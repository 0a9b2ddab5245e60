// Stand-in for the VR SDK's Viewport (device host); not the real SDK.
// Handed to StereoRenderer.onFinishFrame; the app reads nothing from it.
package com.google.vrtoolkit.cardboard;

public class Viewport {
}
