/*
 * One-argument Kotlin function that captures a Team, a numeric id and a name, then on each invoke
 * passes them with the incoming JSONObject to Team.handleTeamResponse.
 */
package com.dorderio.app.fragments;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class TeamResponseFunction implements Function1 {
    public final Team team;
    public final long id;
    public final String name;

    public TeamResponseFunction(Team team, long id, String name) {
        this.team = team;
        this.id = id;
        this.name = name;
    }

    @Override
    public final Object invoke(Object json) {
        Team team = this.team;
        long id = this.id;
        String name = this.name;
        // Argument order differs from the constructor: the response JSON goes second, between the
        // team and the id.
        return Team.handleTeamResponse(team, (JSONObject) json, id, name);
    }
}
