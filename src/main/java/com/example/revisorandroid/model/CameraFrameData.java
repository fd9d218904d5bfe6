/*
 * Declares an empty public class whose only member is the implicit no-argument constructor, so
 * instances hold no state.
 */
package com.example.revisorandroid.model;

public class CameraFrameData {
}
