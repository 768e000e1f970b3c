// Stand-in for the wiki host's entity AttachmentData: only its name is used, to refuse it in a space import.
package com.atlassian.confluence.pages;

public class AttachmentData {
}
