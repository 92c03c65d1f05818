package com.dorderio.app.fragments;

import c8.a_2;

import e8.e_2;

import q7.c_2;

@a_2(topLevelClass = UserProjects.class)
@e_2
@o7.e_2(c_2.class)
public interface UserProjectsInjector {
    void inject(UserProjects userProjects);
}
