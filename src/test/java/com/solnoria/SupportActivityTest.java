/*
 * Tests the ticket form reached from SettingsActivity. Each send fills in the subject and message,
 * clicks send, and waits for the alert that follows. The test then checks the alert text and, on
 * success, the line appended to target/tickets.txt.
 */
package com.solnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnoria.solnoria.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SupportActivityTest extends Host {
    private SettingsActivity settings() {
        // commit writes the username synchronously, so the preference is in place before the
        // activity is built.
        prefs().edit().putString("username", "ann").commit();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private void send(SupportActivity support, String subject) throws Exception {
        setText(support, R.id.txtSubject, subject);
        setText(support, R.id.txtMessage, "The message of " + subject);
        support.findViewById(R.id.btnSend).performClick();
        // The alert first reads "Please wait...", so the wait ends only when some other, non-null
        // message has replaced it.
        waitUntil(() -> !"Please wait...".equals(alertMessage()) && alertMessage() != null);
    }

    private static String record() throws Exception {
        // The path is relative and is resolved against the working directory the tests run in.
        return new String(Files.readAllBytes(Paths.get("target/tickets.txt")), StandardCharsets.UTF_8);
    }

    @Test
    public void ticketIsSent() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.btnSupport).performClick();
        // nanoTime makes the subject unique, so the contains check below finds this run's line and
        // not one appended by an earlier run.
        String subject = "Support " + System.nanoTime();
        send(next(settings, SupportActivity.class), subject);

        assertEquals("Ticket successfully sent. Thank you.", alertMessage());
        // Checks the whole JSON line, including deptid 1, os Android and an empty VPNLogs; the
        // trailing newline pins the end of the line.
        assertTrue(record().contains("{\"command\":\"openticket\",\"username\":\"ann\",\"deptid\":1,\"subject\":\"" + subject
                + "\",\"message\":\"The message of " + subject + "\",\"os\":\"Android\",\"VPNLogs\":\"\"}\n"));
    }

    @Test
    public void feedbackIsSent() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.btnFeedback).performClick();
        String subject = "Feedback " + System.nanoTime();
        send(next(settings, FeedbackActivity.class), subject);

        assertEquals("Ticket successfully sent. Thank you.", alertMessage());
        assertTrue(record().contains(subject));
    }

    @Test
    public void emptySubjectIsRefused() {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        setText(support, R.id.txtMessage, "text");
        support.findViewById(R.id.btnSend).performClick();

        // The refusal is asserted right after the click with no waiting, so the alert must already
        // be showing by then.
        assertEquals("Requires a subject and message", alertMessage());
    }

    @Test
    public void errorAnswerReportsFailure() throws Exception {
        // The username is stored as an empty string, and the send is expected to end in the error
        // alert.
        prefs().edit().putString("username", "").commit();
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        send(support, "No user");

        assertEquals("Error during send ticket. Please try again.", alertMessage());
    }
}
