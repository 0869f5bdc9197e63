// Stands in for the host's API: Permission
package com.atlassian.confluence.security;

public enum Permission {
    VIEW, EDIT
}
