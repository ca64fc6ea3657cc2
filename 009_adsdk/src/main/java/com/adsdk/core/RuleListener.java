/*
 * Callbacks reporting a rule field's value change or a needed re-evaluation.
 */
package com.adsdk.core;

public interface RuleListener {
    void onRuleChanged(String whenField, Object oldValue, Object newValue);
    void onNeedReevaluate(String whenField);
}
