/*
 * Holds one filter category's moderation settings: its base action and mute length, a severity, an
 * escalation threshold with its own action and mute length, and duplicate and caps limits.
 */
package plg.gavelry.config;

import plg.gavelry.model.CaseAction;

public record CategoryConfig(
        boolean enabled,
        CaseAction action,
        long muteDurationMs,
        int severity,
        int escalateAfter,
        CaseAction escalatedAction,
        long escalatedMuteDurationMs,
        int duplicateLimit,
        int duplicateWindowSeconds,
        int capsThreshold,
        int capsMinLength
) {
    public static CategoryConfig defaults(CaseAction action, long muteDurationMs, int severity) {
        // Escalation reuses the base action and mute length, escalate-after is 0, and the trailing
        // values are duplicate limit 3, a 30-second window, caps threshold 70 and minimum length
        // 8.
        return new CategoryConfig(true, action, muteDurationMs, severity, 0,
                action, muteDurationMs, 3, 30, 70, 8);
    }
}
