/*
 * Checks every chat message against mutes and the pattern filter and records it in the per-world
 * buffer. A LOW-priority handler cancels chat from muted players and tells them why. Because the
 * NORMAL handler ignores cancelled events, muted chat never reaches the filter or the buffer.
 * Unless bypass applies, a match creates a case with the buffered pre-context and picks the normal
 * or escalated action. It cancels the message unless the action is warn-only, starts post-context
 * collection, hands off to ActionHandler and alerts staff. Join clears expired mutes, and quit
 * drops the player's spam history.
 */
package plg.gavelry.chat;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import plg.gavelry.cases.ActionHandler;
import plg.gavelry.cases.CaseManager;
import plg.gavelry.config.CategoryConfig;
import plg.gavelry.config.GavelryConfig;
import plg.gavelry.detection.PatternMatcher;
import plg.gavelry.gavelry.Gavelry;
import plg.gavelry.model.CaseAction;
import plg.gavelry.model.ChatMessage;
import plg.gavelry.model.FilterResult;
import plg.gavelry.mute.MuteProvider;

/**
 * Core chat listener.
 *
 * The mute check runs at LOW priority and cancels chat from muted players.
 * The filter pipeline runs at NORMAL priority, per message:
 *   1. Check bypass permission
 *   2. Record in ChatBuffer (all messages)
 *   3. Run PatternMatcher
 *   4. If match: create case, cancel unless warn-only, collect post-context,
 *      run ActionHandler, notify staff
 */
public class ChatListener implements Listener
{
    private final Gavelry         plugin;
    private final GavelryConfig   config;
    private final ChatBuffer      chatBuffer;
    private final PatternMatcher  matcher;
    private final MuteProvider    muteProvider;
    private final CaseManager     caseManager;
    private final ActionHandler   actionHandler;

    public ChatListener(Gavelry plugin, GavelryConfig config, ChatBuffer chatBuffer,
                        PatternMatcher matcher, MuteProvider muteProvider,
                        CaseManager caseManager, ActionHandler actionHandler)
    {
        this.plugin        = plugin;
        this.config        = config;
        this.chatBuffer    = chatBuffer;
        this.matcher       = matcher;
        this.muteProvider  = muteProvider;
        this.caseManager   = caseManager;
        this.actionHandler = actionHandler;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onChatMuteCheck(AsyncChatEvent event)
    {
        if (!config.isPluginEnabled()) return;

        Player player = event.getPlayer();
        muteProvider.getMuteInfo(player).ifPresent(info ->
        {
            event.setCancelled(true);
            // The remaining time is only formatted when the mute is not permanent.
            String timeLeft = info.isPermanent() ? "permanent"
                    : GavelryConfig.formatDuration(info.remainingMs());
            // A mute stored without a reason is shown with this fallback text.
            String reason = info.reason() != null ? info.reason() : "Chat filter violation";
            String msg = config.getMessage("muted-reason")
                    .replace("{reason}", reason)
                    .replace("{time}", timeLeft);
            player.sendMessage(parse(msg));
        });
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event)
    {
        if (!config.isPluginEnabled()) return;

        Player player = event.getPlayer();

        // Requiring isPermissionSet means only an explicitly set node counts; a player who merely
        // passes hasPermission, such as an operator, is still filtered.
        if (player.isPermissionSet("gavelry.bypass") && player.hasPermission("gavelry.bypass"))
        {
            plugin.getLogger().info("[Gavelry] " + player.getName() + " bypassed all filters (gavelry.bypass granted explicitly)");

            String world = player.getWorld().getName();
            String message = PlainTextComponentSerializer.plainText().serialize(event.message());
            // Bypassed chat is still buffered, unflagged, so it appears as context in other
            // players' cases.
            chatBuffer.add(world, new ChatMessage(player.getName(), player.getUniqueId().toString(), message, System.currentTimeMillis(), false));
            return;
        }

        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        String world   = player.getWorld().getName();
        long   now     = System.currentTimeMillis();

        FilterResult result = matchWithBypassCheck(player, message);

        // Buffering happens before acting on the result, so this add also feeds collectors of
        // earlier cases. The flagged message becomes the last entry of the pre-context read below.
        chatBuffer.add(world, new ChatMessage(player.getName(), player.getUniqueId().toString(), message, now, result.matched()));

        if (!result.matched()) return;

        plugin.getLogger().info("[Gavelry] MATCH: " + player.getName() + " triggered " + result.category().name() + " (pattern: '" + result.patternMatched() + "')");

        List<ChatMessage> preContext = chatBuffer.getContext(world, config.getContextBefore());
        int caseId = caseManager.createCase(player, message, result, preContext);
        // A negative id means the case was not stored; the message then goes through uncancelled
        // and no action or notification follows.
        if (caseId < 0)
        {
            plugin.getLogger().warning("[Gavelry] Case creation failed for " + player.getName() + " — message not blocked (DB error?)");
            return;
        }

        CategoryConfig cfg = config.getCategory(result.category());
        boolean escalated = caseManager.shouldEscalate(player, result.category());
        // Escalation swaps both the action and the mute duration for the category's escalated
        // values.
        CaseAction effectiveAction   = escalated ? cfg.escalatedAction() : cfg.action();
        long       muteDuration      = escalated ? cfg.escalatedMuteDurationMs() : cfg.muteDurationMs();

        // Only WARN_ONLY leaves the message visible to others.
        if (effectiveAction != CaseAction.WARN_ONLY)
        {
            event.setCancelled(true);
        }

        // Registered only after the flagged message was buffered, so what this collector receives
        // starts with later messages.
        caseManager.registerPostContextCollector(world, caseId, config.getContextAfter(), config.getContextTimeoutMinutes());

        actionHandler.handle(player, caseId, result, effectiveAction, escalated, muteDuration);

        if (effectiveAction == CaseAction.QUEUE_REVIEW && !escalated)
        {
            // runTask moves the notice and sound onto the server's main thread, since this async
            // chat event is not handled there.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                player.sendMessage(parse(config.getMessage("filter-triggered")));
                player.playSound(player, Sound.ENTITY_VILLAGER_NO, 1f, 1.2f);
            });
        }

        notifyStaff(caseId, player, result);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event)
    {
        Player player = event.getPlayer();

        // An expired mute found at join is removed, with no acting sender, and the player is told.
        muteProvider.rawMuteInfo(player).ifPresent(info ->
        {
            if (info.isExpired())
            {
                muteProvider.unmute(player, null);
                player.sendMessage(parse(config.getMessage("mute-expired")));
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event)
    {
        // Spam history is keyed by the UUID string, the same key passed to match.
        matcher.clearSpamHistory(event.getPlayer().getUniqueId().toString());
    }


    /**
     * A match in a category the player explicitly bypasses becomes noMatch. The message is then
     * buffered unflagged and nothing else happens.
     */
    private FilterResult matchWithBypassCheck(Player player, String message)
    {
        FilterResult result = matcher.match(player.getUniqueId().toString(), message);
        if (!result.matched()) return result;

        // The node is built from the matched category's configKey, so each category has its own
        // bypass permission.
        String categoryPerm = "gavelry.bypass." + result.category().configKey();
        if (player.isPermissionSet(categoryPerm) && player.hasPermission(categoryPerm))
        {
            plugin.getLogger().info("[Gavelry] " + player.getName() + " bypassed " + result.category().name() + " filter (" + categoryPerm + " explicitly granted)");
            return FilterResult.noMatch();
        }

        return result;
    }

    private void notifyStaff(int caseId, Player offender, FilterResult result)
    {
        // The Review link runs /gvl case with this id, which GavelryCommand handles.
        String notification = "<gray>[<gold>Gavelry</gold>] "
                + "<red>" + offender.getName() + "</red> triggered "
                + "<yellow>" + result.category().name() + "</yellow> filter. "
                + "Case <white>#" + caseId + "</white>. "
                + "<click:run_command:'/gvl case " + caseId + "'><underlined>Review</underlined></click>";

        Component msg = MiniMessage.miniMessage().deserialize(notification);

        // The component is built once on the chat thread and then sent on the main thread to each
        // online player holding gavelry.cases.view.
        plugin.getServer().getScheduler().runTask(plugin, () ->
            plugin.getServer().getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("gavelry.cases.view"))
                .forEach(p -> p.sendMessage(msg))
        );
    }

    private Component parse(String miniMessage)
    {
        // A null or blank configured message yields an empty component rather than a parse.
        if (miniMessage == null || miniMessage.isBlank()) return Component.empty();
        return MiniMessage.miniMessage().deserialize(miniMessage);
    }
}
