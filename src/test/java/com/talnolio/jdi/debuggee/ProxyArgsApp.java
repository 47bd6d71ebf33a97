package com.talnolio.jdi.debuggee;

/**
 * Made reloadable (the stand-in's marker interface added) by ProxyBuilderTest; tag is invoked with
 * an object argument through the agent's integration.
 */
public class ProxyArgsApp {

	String tag(String s) {
		return s + "!";
	}

	public static void main(String[] args) throws Exception {
		Thread.sleep(1000); // the wrapper attaches to the stand-in meanwhile
		System.out.println(new ProxyArgsApp().tag("x"));
	}
}
