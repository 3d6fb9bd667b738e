package com.pelverel.lagubaliunited;

import android.app.Application;

/**
 * Stand-in for the AirBop push service's application base class, which is not served by any
 * package registry: a plain Application that registers with no push service.
 */
public class AirBopApplication extends Application {
}
