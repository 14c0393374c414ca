package com.galviria.rates;

import android.app.Application;

// the application object
public class IraqiExc extends Application {
}
