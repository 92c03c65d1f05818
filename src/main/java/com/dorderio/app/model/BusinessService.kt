package com.dorderio.app.model

/**
 * The services a client-facing business offers; the setup screen has one check box for each, in
 * this order. The other service is stored followed by the user's own words.
 */
enum class BusinessService {
    MARKETING_SERVICE,
    DESIGN_SERVICE,
    PRINTING_SERVICE,
    SOCIAL_MEDIA_SERVICE,
    OTHER_SERVICE
}
