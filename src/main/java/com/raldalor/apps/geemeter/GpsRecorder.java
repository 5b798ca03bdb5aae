/*
 * Declares an empty class with no fields or methods.
 */
package com.raldalor.apps.geemeter;

public class GpsRecorder {
}
