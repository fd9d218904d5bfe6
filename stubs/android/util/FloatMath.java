// Stand-in: android.util.FloatMath left the Android SDK (API 23); ActiveArchiv's pinch zoom still calls it.
package android.util;

public class FloatMath {
	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}
}
