package org.cyrono.impl.actions;

import org.cyrono.BaseArtifactException;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.MNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** XMLActions: holds the actions XML as an {@link MNode} and executes supported actions in Java.
 *  Unsupported XML actions fail explicitly. */
@SuppressWarnings("unused") public class XmlAction {
    private static final Logger logger = LoggerFactory.getLogger(XmlAction.class);
	protected final ExecutionContextFactoryImpl ecfi;
	private final MNode xmlNode;
	protected final String location;

	public XmlAction(ExecutionContextFactoryImpl ecfi, MNode xmlNode, String location) {
		this.ecfi = ecfi;
		this.xmlNode = xmlNode;
		this.location = location;
	}

	public XmlAction(ExecutionContextFactoryImpl ecfi, String xmlText, String location) {
		this.ecfi = ecfi;
		this.location = location;
		// Null or empty text means the XML is read from location instead.
		if (xmlText == null || xmlText.isEmpty()) xmlText = ecfi.resourceFacade.getLocationText(location, false);
		xmlNode = MNode.parseText(location, xmlText);
	}

	public Object run(ExecutionContextImpl eci) {
		// The numbered XML is only built when debug logging is on.
		if (logger.isDebugEnabled()) logger.debug("Running XML actions at [{}]:\n{}", location, writeXmlWithLines());
		try {
			JavaXmlActionExecutor.Attempt attempt = JavaXmlActionExecutor.tryRun(xmlNode, eci);
			// Actions the Java executor cannot run fail here rather than being skipped.
			if (!attempt.supported()) {
				throw new BaseArtifactException("Unsupported XML actions at [" + location + "] in Java runtime");
			}
			return attempt.value();
		} catch (Throwable t) {
			// EofException for disconnected web container, don't log
			if (!t.toString().contains("org.eclipse.jetty.io.EofException")) {
				logger.error("Error running XML actions at [{}] ({}):\n{}", location, t.toString(), writeXmlWithLines());
			}
			// Every failure is rethrown after logging, the Jetty EofException included.
			throw t;
		}
	}

	public boolean checkCondition(ExecutionContextImpl eci) {
		// a null result is false, otherwise the result is evaluated
		Object result = run(eci);
		if (result == null) return false;
		// The actions run once, so their side effects happen once.
		return JavaTemplateExpander.truth(result);
	}

	public String writeXmlWithLines() {
		if (xmlNode == null) return "";
		StringBuilder xmlWithLines = new StringBuilder();
		int lineNo = 1;
		// Lines are numbered from 1, as in "1 : <actions>".
		for (String line : xmlNode.toString().split("\n")) xmlWithLines.append(lineNo++).append(" : ").append(line).append('\n');
		return xmlWithLines.toString();
	}
}
