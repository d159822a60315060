/*
 * Tracks, per thread, which test and hook are running, keyed by the thread id that UtilityMethods
 * casts to an int, plus a shared record of the hook uuids added for each scope. Callers add a uuid
 * when a test or hook starts and remove it when it ends; LogReportingAPI reads the current hook,
 * then test, to decide which run a printed line belongs to.
 */
package com.browserstack.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per thread, the uuids of the running test, of the last test it ran and of the running hook; and
 * the uuids of the BeforeAll hooks of each scope.
 */
public class CurrentTestMap {
    private static final Map<Integer, String> currentTest = new ConcurrentHashMap<>();
    /**
     * lastTest is never cleared, so it still names a thread's most recent test after
     * removeFromCurrentTestMapFromThreadId.
     */
    private static final Map<Integer, String> lastTest = new ConcurrentHashMap<>();
    private static final Map<Integer, String> currentHook = new ConcurrentHashMap<>();
    /**
     * A plain HashMap, so every access goes through the synchronized methods below.
     */
    private static final HashMap<String, ArrayList<String>> scopeHooksMap = new HashMap<>();

    /**
     * ConcurrentHashMap rejects null values, so a null uuid throws NullPointerException.
     */
    public static void addToCurrentTestMapFromThreadId(String uuid) {
        currentTest.put(UtilityMethods.getCurrentThreadId(), uuid);
        lastTest.put(UtilityMethods.getCurrentThreadId(), uuid);
    }

    public static void removeFromCurrentTestMapFromThreadId() {
        currentTest.remove(UtilityMethods.getCurrentThreadId());
    }

    public static String getTestForCurrentThread() {
        return currentTest.get(UtilityMethods.getCurrentThreadId());
    }

    public static String getLastTestForCurrentThread() {
        return lastTest.get(UtilityMethods.getCurrentThreadId());
    }

    public static void addHookToCurrentThread(String uuid) {
        currentHook.put(UtilityMethods.getCurrentThreadId(), uuid);
    }

    public static void removeHookFromCurrentThread() {
        currentHook.remove(UtilityMethods.getCurrentThreadId());
    }

    public static String getHookForCurrentThread() {
        return currentHook.get(UtilityMethods.getCurrentThreadId());
    }

    /**
     * The copy is shallow: the outer map is new, but its lists are the same ones
     * addToScopeHooksMap keeps appending to.
     */
    public static synchronized HashMap<String, ArrayList<String>> getScopeHooksMap() {
        return new HashMap<>(scopeHooksMap);
    }

    /**
     * The scope's list is created on first use; the same hook uuid added twice appears twice.
     */
    public static synchronized void addToScopeHooksMap(String scopeId, String hookUuid) {
        scopeHooksMap.computeIfAbsent(scopeId, scope -> new ArrayList<>()).add(hookUuid);
    }
}
