// Stands in for the device the app runs on: before MainActivity starts, it installs the Android
// keystore stand-in and makes sure the relay stand-in runs (robolectric.properties names this class).
package com.evlalia.near.stubs

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import org.robolectric.util.ReflectionHelpers

class DeviceApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // A device has one Application per process; Robolectric makes one per test, and lifecycle's
        // process-wide AndroidViewModelFactory would hand later view models the first one.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        AndroidKeyStoreStandIn.install()
        RelayStandIn.start()
    }
}
