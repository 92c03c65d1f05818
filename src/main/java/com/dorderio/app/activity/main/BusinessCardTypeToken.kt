/*
 * Subclassing TypeToken keeps CardOnBoardingState's full type available at runtime for Gson
 * deserialization.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.viewmodel.businesscard.CardOnBoardingState
import com.google.gson.reflect.TypeToken

class BusinessCardTypeToken : TypeToken<CardOnBoardingState>()
