package app.codec;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;

import java.util.List;
import java.util.Queue;

import org.jetbrains.annotations.NotNull;

public interface SessionFactory {

    /**
     * Creates a session.
     *
     * @return a session
     */
    @NotNull
    SecureSession createSession();

    /**
     * Creates a session from the given dependencies.
     *
     * @param accessProvider a callback
     * @param cardInfo card information
     * @param readerSettings reader settings
     * @param settingsStore an instance of {@link SettingsStore}
     * @param pendingCommandQueue a queue of pending commands
     * @param options a list of application properties
     * @return a session
     */
    @NotNull
    SecureSession createSessionWith(@NotNull MobileKeysCallback accessProvider,
            @NotNull CardInfo cardInfo, @NotNull ReaderSettings readerSettings,
            @NotNull SettingsStore settingsStore, @NotNull Queue<PendingCommand> pendingCommandQueue,
            @NotNull List<? extends ApplicationProperty> options);

}
