/*
 * Pairs a Match with a changeable new flag; MatchAdapter shows the new badge while the flag is set
 * and clears the flag on the first bind.
 */
package com.dravelor.ui.view.adapter;

import com.dravelor.api.model.Match;

public class MatchItem {

    private Match match;
    private boolean isNew = false;

    public MatchItem(Match match, boolean isNew) {
        this.match = match;
        this.isNew = isNew;
    }

    public Match getMatch() {
        return match;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isNew() {
        return isNew;
    }
}
