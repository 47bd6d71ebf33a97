/*
 * Decodes the fixed header of a raw JDWP packet and turns it into a short label for logging. The
 * constructor parses the header once. Each request records its command set and command in a static
 * map keyed by packet id, so the later reply with the same id can be labelled with them; this
 * works only if the request is decoded before its reply. Event packets also read the suspend
 * policy, the event count and the first event's kind. The static EventKind table names that kind
 * and lists the readers for its fields.
 */
package com.talnolio.jdi.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import static com.talnolio.jdi.util.PacketDecoder.BOOL;
import static com.talnolio.jdi.util.PacketDecoder.BYTE;
import static com.talnolio.jdi.util.PacketDecoder.CLASS_REF;
import static com.talnolio.jdi.util.PacketDecoder.FIELD_REF;
import static com.talnolio.jdi.util.PacketDecoder.INT;
import static com.talnolio.jdi.util.PacketDecoder.LOC;
import static com.talnolio.jdi.util.PacketDecoder.LONG;
import static com.talnolio.jdi.util.PacketDecoder.OBJ_REF;
import static com.talnolio.jdi.util.PacketDecoder.STRING;
import static com.talnolio.jdi.util.PacketDecoder.TAGGED_REF;
import static com.talnolio.jdi.util.PacketDecoder.VALUE;

public class DecodedPacket {
	public static class CmdSet {
		private String name;
		private String commands[];

		public CmdSet(String name, String... commands) {
			this.name = name;
			this.commands = commands;
		}
	}

	/**
	 * The position in this array is the command set number minus one, and the position in each
	 * commands list is the command number minus one, so set 1 command 1 gives
	 * VirtualMachine:Version. The entries at positions 7 and 8, and the empty string among the
	 * ObjectReference commands, hold places so later sets and commands keep their numbers.
	 */
	private static final CmdSet cmdSets[] = {
      new CmdSet("VirtualMachine",
        "Version", "ClassesBySignature", "AllClasses",
        "AllThreads", "TopLevelThreadGroups",
        "Dispose", "IDSizes", "Suspend", "Resume",
        "Exit", "CreateString", "Capabilities",
        "ClassPaths", "DisposeObjects", "HoldEvents",
        "ReleaseEvents", "CapabilitiesNew", "RedefineClasses",
        "SetDefaultStratum", "AllClassesWithGeneric",
        "InstanceCounts",
        "AllModules"
      ),
      new CmdSet("ReferenceType",
        "Signature", "ClassLoader", "Modifiers", "Fields",
        "Methods", "GetValues", "SourceFile",
        "NestedTypes", "Status", "Interfaces",
        "ClassObject", "SourceDebugExtension",
        "SignatureWithGeneric", "FieldsWithGeneric",
        "MethodsWithGeneric", "Instances",
        "ClassFileVersion", "ConstantPool",
        "Module"
      ),
      new CmdSet("ClassType",
        "Superclass", "SetValues", "InvokeMethod",
        "NewInstance"
      ),
      new CmdSet("ArrayType",
        "NewInstance"
      ),
      new CmdSet("InterfaceType",
        "InvokeMethod"
      ),
      new CmdSet("Method",
        "LineTable", "VariableTable", "Bytecodes",
        "IsObsolete", "VariableTableWithGeneric"
      ),
      new CmdSet("???"),
      new CmdSet("Field"),
      new CmdSet("ObjectReference",
        "ReferenceType", "GetValues", "SetValues", "",
        "MonitorInfo", "InvokeMethod", "DisableCollection",
        "EnableCollection", "IsCollected", "ReferringObjects"
      ),
      new CmdSet("StringReference",
        "Value"
      ),
      new CmdSet("ThreadReference",
        "Name", "Suspend", "Resume", "Status",
        "ThreadGroup", "Frames", "FrameCount",
        "OwnedMonitors", "CurrentContendedMonitor",
        "Stop", "Interrupt", "SuspendCount",
        "OwnedMonitorsStackDepthInfo", "ForceEarlyReturn",
        "IsVirtual"
      ),
      new CmdSet("ThreadGroupReference",
        "Name", "Parent", "Children"
      ),
      new CmdSet("ArrayReference",
        "Length", "GetValues", "SetValues"
      ),
      new CmdSet("ClassLoaderReference",
        "VisibleClasses"
      ),
      new CmdSet("EventRequest",
        "Set", "Clear", "ClearAllBreakpoints"
      ),
      new CmdSet("StackFrame",
        "GetValues", "SetValues", "ThisObject",
        "PopFrames"
      ),
      new CmdSet("ClassObjectReference",
        "ReflectedType"
      ),
      new CmdSet("ModuleReference",
        "Name", "ClassLoader"
      )
	};

  @SuppressWarnings("unchecked")
  public static class EventKind {
    public final String name;
    public final int number;
    /**
     * One reader per field that follows the event kind in an event packet, applied to a
     * PacketDecoder in this order; kinds defined with no readers get an empty array.
     */
    public final Function<PacketDecoder, Object>[] fieldReaders;

    private EventKind(String name, int number, Function<PacketDecoder, Object>[] fieldReaders) {
      this.name = name;
      this.number = number;
      this.fieldReaders = fieldReaders;
    }

    @SafeVarargs
    static void def(String name, int number, Function<PacketDecoder, Object>... fieldReaders) {
      eventKinds.put(number, new EventKind(name, number, fieldReaders));
    }
  }

  /**
   * Declared before the static block below, so the map exists when def fills it.
   */
  private static final Map<Integer, EventKind> eventKinds = new HashMap<>();
  static {
    EventKind.def("SINGLE_STEP",             1, INT, OBJ_REF, LOC);
    EventKind.def("BREAKPOINT",              2, INT, OBJ_REF, LOC);
    EventKind.def("FRAME_POP",               3);
    EventKind.def("EXCEPTION",               4, INT, OBJ_REF, LOC, TAGGED_REF, LOC);
    EventKind.def("USER_DEFINED",            5);
    EventKind.def("THREAD_START",            6, INT, OBJ_REF);
    EventKind.def("THREAD_DEATH_OR_END",         7, INT, OBJ_REF);
    EventKind.def("CLASS_PREPARE",           8, INT, OBJ_REF, BYTE, CLASS_REF, STRING, INT);
    EventKind.def("CLASS_UNLOAD",            9, INT, STRING);
    EventKind.def("CLASS_LOAD",             10);
    EventKind.def("FIELD_ACCESS",           20, INT, OBJ_REF, LOC, BYTE, CLASS_REF, FIELD_REF, TAGGED_REF);
    EventKind.def("FIELD_MODIFICATION",     21, INT, OBJ_REF, LOC, BYTE, CLASS_REF, FIELD_REF, TAGGED_REF, VALUE);
    EventKind.def("EXCEPTION_CATCH",        30);
    EventKind.def("METHOD_ENTRY",           40, INT, OBJ_REF, LOC);
    EventKind.def("METHOD_EXIT",            41, INT, OBJ_REF, LOC);
    EventKind.def("METHOD_EXIT_WITH_RETURN_VALUE", 42, INT, OBJ_REF, LOC, VALUE);
    EventKind.def("MONITOR_CONTENDED_ENTER",  43, INT, OBJ_REF, TAGGED_REF, LOC);
    EventKind.def("MONITOR_CONTENDED_ENTERED",44, INT, OBJ_REF, TAGGED_REF, LOC);
    EventKind.def("MONITOR_WAIT",           45, INT, OBJ_REF, TAGGED_REF, LOC, LONG);
    EventKind.def("MONITOR_WAITED",         46, INT, OBJ_REF, TAGGED_REF, LOC, BOOL);
    EventKind.def("VM_START_OR_INIT",               90, INT, OBJ_REF);
    EventKind.def("VM_DEATH",               99, INT);
    EventKind.def("VM_DISCONNECTED",       100);
  }

  private static class CommandData {
    private final short cmdSet;
    private final short cmd;

    public CommandData(short cmdSet, short cmd) {
      this.cmdSet = cmdSet;
      this.cmd = cmd;
    }
  }

	private final byte data[];
  private int length;
	private int id;
	private short flags;
	private short cmdSet;
	private short cmd;
	private short errorCode;

	/**
	 * Filled only for event packets long enough to hold them and left at 0 otherwise, so a short
	 * event packet reports kind 0.
	 */
	private byte evtSuspendPolicy;
	private int evtNumEvents;
	private byte evtKind;

	/**
	 * Shared by all instances and threads. A request adds an entry for its id and the reply
	 * removes it, so an entry stays for any request whose reply is never decoded, and a repeated
	 * id replaces the earlier entry.
	 */
	private static final Map<Integer, CommandData> requestCommands = new ConcurrentHashMap<>();

	/**
	 * The header is length (4 bytes), id (4) and flags (1), followed by command set (1) and
	 * command (1) or, for a reply, a 2-byte error code: 11 bytes in all.
	 */
	DecodedPacket(boolean isReq, byte data[]) throws IOException {
		this.data = data;
		this.length = data.length;
		// Too short for a header, so the packet is marked with a distinct error code and id, flags
		// and command stay 0.
		if (data.length < 11) {
			errorCode = (short) 0x7fff;
			return;
		}
		PacketDecoder decoder = new PacketDecoder(data, 0);
		int len = decoder.readInt();
		// The length field must equal the array size, so a partial or joined buffer is marked with
		// another code and decoded no further.
		if (len != data.length) {
			errorCode = (short) 0x7ffe;
			return;
		}
		id = decoder.readInt();
		// Masking keeps unsigned values, so a byte of 200 stays 200 instead of -56.
		flags = (short) (decoder.readByte() & 0xff);
		if (isReq) {
			cmdSet = (short) (decoder.readByte() & 0xff);
			cmd = (short) (decoder.readByte() & 0xff);
			requestCommands.put(id, new CommandData(cmdSet, cmd));
		} else if ((flags & 0x80) == 0) {
			// With the 0x80 reply flag clear and not a request, this is treated as an event
			// command: bytes 11, 12 to 15 and 16 hold the suspend policy, the event count and the
			// first event's kind, and each is read only if the packet reaches it.
			cmdSet = (short) (decoder.readByte() & 0xff);
			cmd = (short) (decoder.readByte() & 0xff);
			if (data.length > 11)
				evtSuspendPolicy = decoder.readByte();
			if (data.length > 15)
				evtNumEvents = decoder.readInt();
			if (evtNumEvents > 0 && data.length > 16)
				evtKind = data[16];
		} else {
      // A reply carries no command fields, so they come from the matching request, and removing
      // the entry keeps the map from growing; with no match, cmdSet and cmd stay 0.
      @SuppressWarnings("SuspiciousMethodCalls")
			CommandData reqCmdData = requestCommands.remove(id);
			if (reqCmdData != null) {
				cmdSet = reqCmdData.cmdSet;
				cmd = reqCmdData.cmd;
			}
			errorCode = decoder.readShort();
		}
	}

	public String toString() {
		// For example, a reply with id 5 to VirtualMachine:Version, error 0 and 11 bytes gives
		// 5-VirtualMachine:Version#11; event packets (set 0x40) add policy, count and kind, such
		// as .2.1.BREAKPOINT.
		return id + "-" + getCommandString()
			+ (errorCode != 0 ? ":E" + errorCode : "")
			+ "#" + length
			+ (cmdSet == 0x40 ? "." + evtSuspendPolicy + "." + evtNumEvents + "." + getEventKind() : "");
	}

	public String getCommandString() {
		String setName = cmdSet + "";
		String cmdName = cmd + "";
		// Numbers outside the table stay as digits, so set 99 command 3 gives 99:3; 0x40 is the
		// JDWP Event set, and 100 is the only command named in it.
		if (cmdSet > 0 && cmdSet <= cmdSets.length) {
			CmdSet cmdSetRec = cmdSets[cmdSet - 1];
			setName = cmdSetRec.name;
			if (cmd > 0 && cmd <= cmdSetRec.commands.length) {
				cmdName = cmdSetRec.commands[cmd - 1];
			}
		} else if (cmdSet == 0x40) {
			setName = "Event";
			if (cmd == 100) {
				cmdName = "Composite";
			}
		}
		return setName + ":" + cmdName;
	}

	public String getEventKind() {
		// Starts from the unsigned number and uses the registered name when there is one, so kind
		// 2 gives BREAKPOINT and an unregistered kind such as 50 stays 50.
		String kind = (evtKind & 0xff) + "";
		EventKind eventKindRec = getEventMetadata(evtKind);
		if (eventKindRec != null) {
			kind = eventKindRec.name;
		}
		return kind;
	}

	public static EventKind getEventMetadata(byte evtKind) {
		return eventKinds.get(evtKind & 0xFF);
	}

  public byte[] getData() {
		return data;
	}

  public int getId() {
		return id;
	}

  public short getCmdSet() {
		return cmdSet;
	}

  public short getCmd() {
		return cmd;
	}

	public int getEvtNumEvents() {
		return evtNumEvents;
	}

	public byte getEvtSuspendPolicy() {
		return evtSuspendPolicy;
	}
}
