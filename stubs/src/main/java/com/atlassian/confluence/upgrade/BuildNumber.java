// Stand-in for the wiki host's build number: a dotted number compared part by part.
package com.atlassian.confluence.upgrade;

public class BuildNumber implements Comparable<BuildNumber> {
    private final String number;

    public BuildNumber(String number) {
        this.number = number;
    }

    @Override
    public int compareTo(BuildNumber other) {
        String[] mine = number.split("\\.");
        String[] theirs = other.number.split("\\.");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            long a = i < mine.length ? Long.parseLong(mine[i].trim()) : 0;
            long b = i < theirs.length ? Long.parseLong(theirs[i].trim()) : 0;
            if (a != b) {
                return Long.compare(a, b);
            }
        }
        return 0;
    }

    public String getVersion() {
        return number;
    }

    @Override
    public String toString() {
        return number;
    }
}
