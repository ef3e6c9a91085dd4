// Stand-in for the MyFitnessPal SDK's ResponseType (outside SDK, not available here).
package com.myfitnesspal.android.sdk;

public enum ResponseType { Token }
