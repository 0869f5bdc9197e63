// Stands in for the host's API: SpaceManager
package com.atlassian.confluence.spaces;

public interface SpaceManager {
    Space getSpace(String key);
}
