/*
 * Declares an empty splash screen class that has no members or behavior.
 */
package com.zennerel.ui_handles.splash

class SplashScreenUI
