/*
 * The TypeToken subclass keeps the Address type argument readable by Gson at runtime.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Address
import com.google.gson.reflect.TypeToken

class TypeTokenAddress : TypeToken<Address>()
