// Stand-in for the host's settings-store context: the scope a stored value belongs to.
package com.atlassian.bandana;

public interface BandanaContext {
}
