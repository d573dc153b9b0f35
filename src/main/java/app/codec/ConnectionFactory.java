/*
 * Static factory that builds a secure element connection from a SeosFileSystemSession, built over
 * a BlockSourceStub and a FixedBlockSource, plus a SessionStateHolder. Both methods build the same
 * object graph, and each call creates new component instances rather than reusing earlier ones.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

/**
 * Factory for creating secure element connections.
 */
public final class ConnectionFactory {

    /**
     * The private constructor keeps the class usable only through its static methods.
     */
    private ConnectionFactory() {
    }

    public static SecureElementConnection createConnection() {
        // Prepare the SE components
        BlockSourceStub blockSource = new BlockSourceStub();
        FixedBlockSource fixedSource = new FixedBlockSource();
        SeosFileSystemSession seosSession = new SeosFileSystemSession(blockSource, fixedSource);

        SessionStateHolder sessionHolder = new SessionStateHolder();
        // The file session and the state holder must both exist before the connection is
        // constructed, since both go into its constructor.
        SeosSecureElementConnection connection = new SeosSecureElementConnection(
                seosSession, sessionHolder);
        return connection;
    }

    public static SecureElementConnection createConnectionFor(String source) {
        // Builds the same SE connection as createConnection(); the source is not used
        BlockSourceStub srcStub = new BlockSourceStub();
        FixedBlockSource fixedBlk = new FixedBlockSource();
        SeosFileSystemSession fileSession = new SeosFileSystemSession(srcStub, fixedBlk);
        SessionStateHolder holder = new SessionStateHolder();

        SeosSecureElementConnection connection = new SeosSecureElementConnection(
                fileSession, holder);
        return connection;
    }
}
