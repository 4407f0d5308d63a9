// Stand-in for the host platform's Tab: a tab container and its current tab (the first of its tabs until another is shown).
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {

    private String currentTab;

    public Tab(String firstTab) {
        this.currentTab = firstTab;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Shows the tab, as a plug-in does, or a user by clicking it. */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }
}
