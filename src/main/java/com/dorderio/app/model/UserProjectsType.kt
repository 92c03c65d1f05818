package com.dorderio.app.model

/**
 * What a personal user makes designs for; the setup screens have one check box for each, in this
 * order.
 */
enum class UserProjectsType {
    SCHOOL_AND_UNIVERSITY,
    JOB_HUNTING,
    PARTY_PLANNING,
    FAMILY,
    PERSONAL_PLANNING_AND_GOAL_SETTING,
    ARTISTIC_AND_CREATIVE_PROJECTS,
    RELIGIOUS_PROJECTS,
    ASPIRING_ENTREPRENEUR,
    OTHER_PROJECTS
}
