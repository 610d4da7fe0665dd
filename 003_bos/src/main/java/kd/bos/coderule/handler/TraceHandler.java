/*
 * Subclasses supply traceProcess and call process, which opens the span, tags it and runs the
 * work; try-with-resources closes the span whether the work ends or throws.
 */
package kd.bos.coderule.handler;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * Runs traceProcess inside a trace span tagged with the rule and the number of objects.
 */
public abstract class TraceHandler {

	private final CodeRuleInfo codeRuleInfo;

	private final List<DynamicObject> dynamicObjects;

	public TraceHandler(CodeRuleInfo codeRuleInfo, List<DynamicObject> dynamicObjects) {
		this.codeRuleInfo = codeRuleInfo;
		this.dynamicObjects = dynamicObjects;
	}

	public void process() {
		try (TraceSpan span = Tracer.create("CodeRuleServiceImp", "getNumbers")) {
			// The rule is read without a null check, so it must be non-null before process is
			// called.
			span.addTag("codeRuleInfo.id", codeRuleInfo.getId());
			span.addTag("codeRuleInfo.getEntityId", codeRuleInfo.getEntityId());
			// A null list is tagged as count 0 instead of failing.
			span.addTag("count", String.valueOf(dynamicObjects == null ? 0 : dynamicObjects.size()));
			traceProcess();
		}
	}

	public abstract void traceProcess();
}
