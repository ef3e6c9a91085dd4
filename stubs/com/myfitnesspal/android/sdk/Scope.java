// Stand-in for the MyFitnessPal SDK's Scope (outside SDK, not available here).
package com.myfitnesspal.android.sdk;

public enum Scope { Diary }
