// Stand-in for the wiki host's entity PersonalInformation: only its name is used, to refuse it in a space import.
package com.atlassian.confluence.user;

public class PersonalInformation {
}
