/*
 * Collects APDU commands in insertion order and hands them out as a read-only view; fromHexStrings
 * builds a list by parsing each hex string in the given order.
 */
package app.codec;

import com.assaabloy.seos.access.apdu.ApduCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApduCommandList {
    private final List<ApduCommand> commands = new ArrayList<>();

    public void addCommand(ApduCommand command) {
        commands.add(command);
    }

    public List<ApduCommand> getCommands() {
        // The wrapper is a live view, so later addCommand or clear calls show through it, while
        // callers cannot modify the list through it.
        return Collections.unmodifiableList(commands);
    }

    public static ApduCommandList fromHexStrings(List<String> commandHexStrings) {
        ApduCommandList result = new ApduCommandList();
        for (String hexString : commandHexStrings) {
            result.addCommand(ApduCommand.parseHexString(hexString));
        }
        return result;
    }

    public boolean isEmpty() {
        return commands.isEmpty();
    }

    public void clear() {
        commands.clear();
    }
}
