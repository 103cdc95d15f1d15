// Stand-in for the Chartboost ads SDK's delegate, which would hear ad events; the app passes null.
package com.chartboost.sdk;

public interface ChartboostDelegate {
}
