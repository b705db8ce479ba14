/*
 * Application subclass that adds nothing to the platform Application.
 */
package com.jalnedor;

import android.app.Application;

public class BaseApplication extends Application {
}
