package com.solnoria;

/**
 * Feedback goes to the provider the same way as a support ticket.
 */
public class FeedbackActivity extends SupportActivity {
}
