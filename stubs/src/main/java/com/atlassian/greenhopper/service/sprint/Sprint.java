package com.atlassian.greenhopper.service.sprint;

/** Stand-in for Jira Software's Sprint: a sprint and its name. */
public class Sprint {

    private final String name;

    public Sprint(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
