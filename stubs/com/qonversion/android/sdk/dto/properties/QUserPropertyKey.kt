// Stand-in for Qonversion's user property keys (io.qonversion.android.sdk, not served here).
package com.qonversion.android.sdk.dto.properties

enum class QUserPropertyKey(val userPropertyCode: String) {
    CustomUserId("_q_custom_user_id"),
    FirebaseAppInstanceId("_q_firebase_instance_id"),
}
