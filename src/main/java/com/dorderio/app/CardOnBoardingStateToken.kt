package com.dorderio.app

import com.dorderio.app.viewmodel.businesscard.CardOnBoardingState
import com.google.gson.reflect.TypeToken

/** Captures [CardOnBoardingState] as a Gson type. */
class CardOnBoardingStateToken : TypeToken<CardOnBoardingState>()
