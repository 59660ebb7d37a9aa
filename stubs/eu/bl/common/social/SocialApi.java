// Plain stand-in for the achievements and leaderboard service (see README).
package eu.bl.common.social;

import android.graphics.Bitmap;
import android.widget.Toast;

import java.util.HashMap;
import java.util.HashSet;

import eu.bl.common.base.AppHolder;

/**
 * Plain stand-in for the achievements and leaderboard service (a sign-in service, not rebuilt). It
 * keeps what it is sent in memory, is always reachable and shows notifications as a Toast. An
 * achievement whose id ends in a number and "k" needs that many thousand steps, any other one
 * step.
 */
public class SocialApi {
    public static SocialApi instance = new SocialApi();

    final HashMap<String, Integer> progress = new HashMap<String, Integer>();
    final HashSet<String> unlocked = new HashSet<String>();
    final HashMap<Integer, Integer> bestScores = new HashMap<Integer, Integer>();
    int newlyUnlocked;

    public void progressAchievement(String id, int steps) {
        int total = progress.containsKey(id) ? progress.get(id) + steps : steps;
        progress.put(id, total);
        int goal = 1;
        if (id.endsWith("k")) {
            int start = id.length() - 1;
            while (start > 0 && Character.isDigit(id.charAt(start - 1))) {
                --start;
            }
            goal = Integer.parseInt(id.substring(start, id.length() - 1)) * 1000;
        }
        if (total >= goal) {
            unlockAchievement(id, steps);
        }
    }

    public void unlockAchievement(String id, int steps) {
        if (unlocked.add(id)) {
            ++newlyUnlocked;
        }
    }

    /** Achievements newly unlocked since the last call. */
    public int getBonusCount() {
        int count = newlyUnlocked;
        newlyUnlocked = 0;
        return count;
    }

    public void submitScore(int board, int score, int level) {
        if (score > getBestScore(board)) {
            bestScores.put(board, score);
        }
    }

    public int getBestScore(int board) {
        return bestScores.containsKey(board) ? bestScores.get(board) : 0;
    }

    /** Nothing is held elsewhere, so there is nothing to send. */
    public void sync() {
    }

    public boolean isConnected(int service) {
        return true;
    }

    public void showNotification(String title, String text, Bitmap icon, int iconStyle, int flags, boolean longer) {
        Toast.makeText(AppHolder.instance, title + "\n" + text, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
