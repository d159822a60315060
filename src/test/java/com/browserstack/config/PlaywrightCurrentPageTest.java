/*
 * Checks what PlaywrightCurrentPage sends by giving it a proxy Page that records each evaluate
 * call and returns null from every method. Each recorded command is the action plus its arguments
 * sorted by key, so assertions don't depend on JSON key order. The skip flags are set on the
 * singleton's TestContextOptions, the same object the page reads.
 */
package com.browserstack.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.microsoft.playwright.Page;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PlaywrightCurrentPageTest {
    // Each evaluated executor command as "action {sorted arguments}".
    private final List<String> commands = new ArrayList<>();
    private final Page page = (Page) Proxy.newProxyInstance(Page.class.getClassLoader(), new Class<?>[] {Page.class},
            (proxy, method, args) -> {
                if (method.getName().equals("evaluate")) {
                    // Reads the second evaluate argument, not the expression, so the executor text
                    // is expected as the evaluate argument; its prefix is cut off by length before
                    // parsing.
                    JSONObject command = new JSONObject(((String) args[1]).substring("browserstack_executor: ".length()));
                    // TreeMap sorts keys: {status=failed, reason=x} is recorded as {reason=x,
                    // status=failed}.
                    commands.add(command.getString("action") + " " + new TreeMap<>(command.getJSONObject("arguments").toMap()));
                }
                return null;
            });
    private final TestContextOptions options = BrowserStackConfig.getInstance().getTestContextOptions();

    @AfterEach
    void resetOptions() {
        // The options object is shared, so turning both flags off after each test keeps a skip set
        // in one test from hiding commands in the next.
        options.setSkipSessionName(false);
        options.setSkipSessionStatus(false);
    }

    @Test
    void failedStatusSendsErrorAnnotationThenJoinedMessages() {
        // Status FAILED in capitals still gives status failed and an error-level annotation led by
        // the name checkout; messages join with " | " in the order added.
        PlaywrightCurrentPage current = new PlaywrightCurrentPage(page, 1, null, "FAILED", "checkout", null);
        current.addSessionErrorMessage("timeout");
        current.addSessionErrorMessage("bad locator");
        current.updateStatus();
        assertEquals(List.of("annotate {data=checkout failed with error: timeout | bad locator, level=error}",
                "setSessionStatus {reason=timeout | bad locator, status=failed}"), commands);
    }

    @Test
    void passedStatusSendsInfoAnnotationAndStatusUnlessStatusIsSkipped() {
        PlaywrightCurrentPage current = new PlaywrightCurrentPage(page, 1, null, "passed", null, null);
        current.updateStatus();
        // With no name and no messages the annotation ends in an empty part and reason is an empty
        // string rather than absent.
        assertEquals(List.of("annotate {data=Session passed!: , level=info}", "setSessionStatus {reason=, status=passed}"), commands);

        commands.clear();
        // With skipSessionStatus on, the annotation is still sent but setSessionStatus is not.
        options.setSkipSessionStatus(true);
        current.updateStatus();
        assertEquals(List.of("annotate {data=Session passed!: , level=info}"), commands);
    }

    @Test
    void nullStatusSendsNothing() {
        new PlaywrightCurrentPage(page, 1, null, null, "checkout", null).updateStatus();
        // The text Null counts as no status, just like a real null.
        new PlaywrightCurrentPage(page, 1, null, "Null", "checkout", null).updateStatus();
        assertEquals(List.of(), commands);
    }

    @Test
    void sessionNameIsSentAndStoredUnlessNamingIsSkipped() {
        PlaywrightCurrentPage current = new PlaywrightCurrentPage(page, 1, null, null, null, null);
        current.updateSessionName("checkout");
        assertEquals(List.of("setSessionName {name=checkout}"), commands);
        assertEquals("checkout", current.getSessionName());

        // With naming skipped, updateSessionName neither sends a command nor changes the stored
        // name.
        options.setSkipSessionName(true);
        current.updateSessionName("renamed");
        assertEquals(1, commands.size());
        assertEquals("checkout", current.getSessionName());
    }
}
