/*
 * Holds a team id and an account together as one lookup key, with equality and hash both taken
 * from the two strings. It has no setters, so a key keeps the pair it was built with.
 */
package com.netease.nimlib.team.cache;

public class TeamAccountKey {

    private String teamId;

    private String account;

    public TeamAccountKey(String teamId, String account) {
        this.teamId = teamId;
        this.account = account;
    }

    public String getAccount() {
        return account;
    }

    public String getTeamId() {
        return teamId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // A key whose team id or account is null equals only itself, so it never matches another
        // instance.
        if (obj == null || teamId == null || account == null || !(obj instanceof TeamAccountKey)) {
            return false;
        }

        TeamAccountKey key = (TeamAccountKey) obj;

        if (!teamId.equals(key.getTeamId()) || !account.equals(key.getAccount())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        if (teamId == null || account == null) {
            return 0;
        }
        // Summing the two hashes means a key with team id and account swapped gets the same hash,
        // though equals still tells the two apart.
        return teamId.hashCode() + account.hashCode();
    }
}
