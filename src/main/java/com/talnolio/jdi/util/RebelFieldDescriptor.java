package com.talnolio.jdi.util;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.Value;

import java.util.List;

/**
 * One field of a class as reported by the integration's getDeclaredFields(Class), which returns
 * an Object[][] with one Object[] per field, laid out as
 * [Class declaringClass, String name, String desc, Integer modifiers, Boolean useProxyField].
 * declaringClass may be a versioned class. getDeclaringType() is the underlying, unwrapped type.
 */
public class RebelFieldDescriptor {

	private final ReferenceType declaringType;
	private final String name;
	private final String desc;
	private final int modifiers;
	private final boolean useProxyField;

	private RebelFieldDescriptor(ReferenceType declaringType, String name, String desc, int modifiers,
			boolean useProxyField) {
		this.declaringType = declaringType;
		this.name = name;
		this.desc = desc;
		this.modifiers = modifiers;
		this.useProxyField = useProxyField;
	}

	/**
	 * Decodes the mirrors of one inner Object[] directly, without invoking methods in the target.
	 */
	public static RebelFieldDescriptor read(List<Value> data) {
		return new RebelFieldDescriptor(RebelMethodDescriptor.readType(data.get(0)),
				RebelMethodDescriptor.readString(data.get(1)), RebelMethodDescriptor.readString(data.get(2)),
				RebelMethodDescriptor.readInt(data.get(3)), RebelMethodDescriptor.readBoolean(data.get(4)));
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

	public int getModifiers() {
		return modifiers;
	}

	public boolean isUseProxyField() {
		return useProxyField;
	}

}
