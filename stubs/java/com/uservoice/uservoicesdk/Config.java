/*
 * Stand-in for UserVoice's Config (com.uservoice.uservoicesdk): keeps the site, which screens to
 * show and the identified user, as set by AbstractDrawerFragment; read by the UserVoice stand-in.
 */
package com.uservoice.uservoicesdk;

public class Config {
    final String site;
    boolean showKnowledgeBase = true;
    boolean showForum = true;
    boolean showPostIdea = true;
    boolean showContactUs = true;
    String userId;
    String userName;
    String userEmail;

    public Config(String site) {
        this.site = site;
    }

    public void setShowKnowledgeBase(boolean show) {
        showKnowledgeBase = show;
    }

    public void setShowForum(boolean show) {
        showForum = show;
    }

    public void setShowPostIdea(boolean show) {
        showPostIdea = show;
    }

    public void setShowContactUs(boolean show) {
        showContactUs = show;
    }

    public void identifyUser(String id, String name, String email) {
        userId = id;
        userName = name;
        userEmail = email;
    }
}
