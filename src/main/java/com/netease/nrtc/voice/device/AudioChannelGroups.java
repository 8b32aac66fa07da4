/*
 * Sorts integer channel values into two fixed groups, {3, 5} and {1, 4}, and answers membership by
 * binary search over each group's array. Callers can add a group's values to their own Set or
 * remove them from it, test a single value or a whole Set, and map a value to a group code.
 */
package com.netease.nrtc.voice.device;

import java.util.Arrays;
import java.util.Set;

/**
 * Two groups of channel values; each array is kept sorted for binary search.
 */
public class AudioChannelGroups {
    /**
     * Both arrays must stay sorted ascending, because Arrays.binarySearch gives undefined results
     * on unsorted input.
     */
    private static final int[] firstGroup = {3, 5};
    public static void addFirstGroup(Set<Integer> set) {
        for (int channel : firstGroup) {
            set.add(channel);
        }
    }
    public static boolean isFirstGroup(int channel) {
        return Arrays.binarySearch(firstGroup, channel) >= 0;
    }

    private static final int[] secondGroup = {1, 4};
    public static void addSecondGroup(Set<Integer> set) {
        for (int channel : secondGroup) {
            set.add(channel);
        }
    }
    public static boolean isSecondGroup(int channel) {
        return Arrays.binarySearch(secondGroup, channel) >= 0;
    }

    /**
     * The first group is checked before the second, so a value in both would map to 1. For
     * example, 5 gives 1, 4 gives 2 and 2 gives 0.
     */
    public static int getGroupType(int channel) {
        if (isFirstGroup(channel)) {
            return 1;
        } else if (isSecondGroup(channel)) {
            return 2;
        } else {
            return 0;
        }
    }

    public static void removeFirstGroup(Set<Integer> set) {
        for(int channel: firstGroup) {
            set.remove(channel);
        }
    }

    /**
     * Checks each Set element against both groups and returns false for an empty Set.
     */
    public static boolean containsAnyGroup(Set<Integer> set) {
        return containsSecondGroup(set) || containsFirstGroup(set);
    }

    private static boolean containsFirstGroup(Set<Integer> set) {
        for(int channel : set) {
            if (isFirstGroup(channel)) {
                return true;
            }
        }
        return false;
    }
    private static boolean containsSecondGroup(Set<Integer> set) {
        for(int channel : set) {
            if (isSecondGroup(channel)) {
                return true;
            }
        }
        return false;
    }
}
