// Stand-in for the absent com.aapeli framework: the applet's parameters and the pages the browser would open.
package com.aapeli.client;

import java.applet.Applet;

public class Parameters {

    private final Applet applet;
    /** The page the browser was last asked to open (register, quit or credits); printed too. */
    public String shownPage;

    public Parameters(Applet applet) {
        this.applet = applet;
    }

    public String getParameter(String name) {
        return applet.getParameter(name);
    }

    /** The player's session from the page, or null for a guest. */
    public String getSession() {
        String session = getParameter("session");
        return session == null || session.length() == 0 ? null : session;
    }

    public void showRegisterPage() {
        showPage("register");
    }

    public void showQuitPage() {
        showPage("quit");
    }

    public void showCreditPurchasePage() {
        showPage("credits");
    }

    private void showPage(String page) {
        shownPage = page;
        System.out.println("The browser would now open the " + page + " page");
    }
}
