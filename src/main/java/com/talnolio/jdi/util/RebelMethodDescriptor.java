package com.talnolio.jdi.util;

import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StringReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.JRWrapper;

import java.util.List;

/**
 * One method of a class as reported by the integration's getDeclaredMethods(Class), which returns
 * an Object[][] with one Object[] per method, laid out as
 * [Class declaringClass, String name, String desc, String verName, String verDesc,
 * Integer modifiers, Boolean useProxyMethod].
 * name and desc are those of the method as declared; verName and verDesc are those of its
 * implementation in declaringClass, which may be a versioned class. getDeclaringType() is the
 * underlying, unwrapped type.
 */
public class RebelMethodDescriptor {

	private final ReferenceType declaringType;
	private final String name;
	private final String desc;
	private final String verName;
	private final String verDesc;
	private final int modifiers;
	private final boolean useProxyMethod;

	private RebelMethodDescriptor(ReferenceType declaringType, String name, String desc, String verName,
			String verDesc, int modifiers, boolean useProxyMethod) {
		this.declaringType = declaringType;
		this.name = name;
		this.desc = desc;
		this.verName = verName;
		this.verDesc = verDesc;
		this.modifiers = modifiers;
		this.useProxyMethod = useProxyMethod;
	}

	/**
	 * Decodes the mirrors of one inner Object[] directly, without invoking methods in the target.
	 */
	public static RebelMethodDescriptor read(List<Value> data) {
		return new RebelMethodDescriptor(readType(data.get(0)), readString(data.get(1)), readString(data.get(2)),
				readString(data.get(3)), readString(data.get(4)), readInt(data.get(5)), readBoolean(data.get(6)));
	}

	public ReferenceType getDeclaringType() {
		return declaringType;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getVerName() {
		return verName;
	}

	public String getVerDesc() {
		return verDesc;
	}

	public int getModifiers() {
		return modifiers;
	}

	public boolean isUseProxyMethod() {
		return useProxyMethod;
	}

	/*
	 * Decoders shared with RebelFieldDescriptor.
	 */

	static ReferenceType readType(Value v) {
		return JRWrapper.unwrap(((ClassObjectReference) v).reflectedType());
	}

	static String readString(Value v) {
		return ((StringReference) v).value();
	}

	/**
	 * Reads the value field of a boxed Integer or Boolean; a primitive mirror is used as it is.
	 */
	static PrimitiveValue unbox(Value v) {
		if (v instanceof ObjectReference) {
			ObjectReference or = (ObjectReference) v;
			return (PrimitiveValue) or.getValue(or.referenceType().fieldByName("value"));
		}
		return (PrimitiveValue) v;
	}

	static int readInt(Value v) {
		return unbox(v).intValue();
	}

	static boolean readBoolean(Value v) {
		return unbox(v).booleanValue();
	}

}
