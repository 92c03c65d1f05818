package com.dorderio.app.activity.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

// Uses the producer's extras when it gives any, else the activity's defaults
val ComponentActivity.mainActivityCreationExtras: ((() -> CreationExtras)?) -> CreationExtras
    get() = { extrasProducer ->
        extrasProducer?.invoke() ?: defaultViewModelCreationExtras }
