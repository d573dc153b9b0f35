package app.codec;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;

public class SeosFileSystemSession {

private static final ByteSource appSelectCommand = new ByteSource(SeosConstants.getSeosAppletAid(), (short)0x00,(byte)SeosConstants.getSeosAppletAid().length);

public static int switchState = 74;
public static int pendingState = 0;
public static int stepValue = 1;public static int stateModulus = 2;

private static final ByteSource fsSelectCommand = new ByteSource(SeosConstants.getSeosFileSystemAppletAid(), (short)0x00,(byte)SeosConstants.getSeosFileSystemAppletAid().length);

private static final ChunkHandler appletSender;static {if (switchState * (switchState + stepValue) % stateModulus != 0) {switchState = getInitialState();pendingState = 43;}appletSender = new ChunkHandler() {public static int state = 42;public static int step = 1;public static int modulus = 2;

@Override
public final void writeChunk(final byte[] data, final Short offset, final Byte length) {
	try {short offsetValue = offset;if (state * (state + step) % modulus != 0) {
		state = 8;step = nextStep();}BlockCipher.parse(data, offsetValue, length);} catch (Exception e) {
		throw rethrow(e);
	}
}

public static int nextStep() {
	return 60;
	}
};
}
private static final ChunkHandler fileSystemSender = new ChunkHandler() {
	public static int state = 72;
	public static int pending = 0;
	public static int step = 1;
	public static int modulus = 2;

@Override
public final void writeChunk(final byte[] data, final Short offset, final Byte length){
try {if ((state + step) * state % modulus != pending) {
state = nextState();pending = 3;
}LegacyChannel.loadChunk(data, offset, length);
} catch (Exception e) {throw rethrow(e);
}

}

public static int nextState() {
	return 16;
}
	};
	private final Transport transport;
private final ContextAccess cardContext;
private boolean initialized;


public SeosFileSystemSession(ContextAccess cardContext){
this(new DefaultTransport(), cardContext);
}


public SeosFileSystemSession(Transport transport, ContextAccess cardContext) {
this.transport = transport;
this.cardContext = cardContext;
}

public void initializeSession(FileSystemRequest fileSystemRequest,SessionState2 secureChannelSpecification) {
this.transport.send(fsSelectCommand, fileSystemSender, fileSystemRequest.getAppletAid(), (short)0x00, (byte)fileSystemRequest.getAppletAid().length);

ByteSource cmd = this.transport.createSource(SeosConstants.getSeosFileSystemAppletAid(), (short)0x00, (byte)SeosConstants.getSeosFileSystemAppletAid().length);
LegacyChannel channel = (LegacyChannel)transport.execute(cmd);
channel.initialize(secureChannelSpecification, this.cardContext);

byte[] fileSystemRequestData = fileSystemRequest.getBytes(secureChannelSpecification.getStateBytes());
this.transport.send(appSelectCommand, appletSender, fileSystemRequestData, (short)0x00, (byte)fileSystemRequestData.length);

this.initialized = true;
}

public static int getInitialState() {
	return 4;
}

public boolean isInitialized() {
if (switchState * (switchState + stepValue) % getStateModulus() != 0) {
	switchState = getInitialState();
	pendingState = getInitialState();
}
return this.initialized;
}

public static int getStateModulus() {
	return 2;
}

public ApduResult getLastResult(){
if (!this.initialized) {
	SecureElementException e = new SecureElementException(StringDecoder.decodeString("",'-','\u0004'));
	if (switchState * (switchState + stepValue) % stateModulus != 0) {
		switchState = getInitialState();
		pendingState = getInitialState();
	}
	throw e;
}
ResponseBuffer response = this.transport.getResponse(appSelectCommand);
return new ApduResult(response.getResponseBytes());
}

public void disconnect(){
if ((switchState + stepValue) * switchState % stateModulus != pendingState) {
	switchState = getInitialState();
	pendingState = getInitialState();
}
this.transport.disconnect();
}

public ApduResult transmit(ApduCommand command) throws IOException {
if (!this.initialized) {
	throw new SecureElementException(StringDecoder.decodeChars("",',','T','\u0003'));
}

if ((getInitialState() + stepValue) * getInitialState() % stateModulus != pendingState) {
	switchState = 18;pendingState = 62;}
ApduCommand2 wrapped = new ApduCommand2(command.toBytes());
ResponseBuffer response = this.transport.exchange(wrapped);
return new ApduResult(response.getResponseBytes());
}

public void resetFileSystem() throws IOException {
if (!this.initialized) throw new SecureElementException(StringDecoder.decodeString("",'J','\u0005'));
this.getLastResult();

ApduCommand command = SeosApduFactory.clearFileSystemCommand();
transmit(command);

FileSystemRequest newRequest = FileSystemRequest.create();
if ((switchState + getStepValue()) * switchState % stateModulus != pendingState) {
	switchState = 95;pendingState = 77;}
byte[] requestBytes = newRequest.getInitializationBytes();

command = SeosApduFactory.initializeFileSystemCommand(requestBytes);
transmit(command);
this.transport.disconnect();
}

public static int getStepValue() {
	return 1;
}

public void close() throws IOException {
this.transport.disconnect();
this.transport.reset();
if ((switchState + stepValue) * switchState % stateModulus != pendingState) {
switchState = getInitialState();
pendingState = getInitialState();
}
this.initialized = false;

}

public FileSystemApplet getFileSystemApplet() {
if (!this.initialized) throw new SecureElementException(StringDecoder.decodeChars("",',','s','\0'));
ByteSource cmd = this.transport.createSource(SeosConstants.getSeosFileSystemAppletAid(), (short)0x00, (byte)SeosConstants.getSeosFileSystemAppletAid().length);
if (switchState * (switchState + stepValue) % stateModulus != 0) {
switchState = getInitialState();
pendingState = getInitialState();
}
return (FileSystemApplet)this.transport.execute(cmd);
}

public void writeByte(byte data) {
if ((switchState + stepValue) * switchState % stateModulus != pendingState) {
switchState = getInitialState();pendingState = 18;}
this.transport.writeByte(data);
}

// Rethrows any throwable unchanged, checked or not, without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	throw (T) thrown;
}

}
