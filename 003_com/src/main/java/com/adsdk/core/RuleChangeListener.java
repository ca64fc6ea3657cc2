package com.adsdk.core;

/**
 * 规则变化监听器
 * Listener for rule changes
 */
public interface RuleChangeListener {

    /**
     * 规则变化时调用
     * Called when rule changes
     *
     * @param ruleName   规则名称 Rule name
     * @param oldValue   旧的规则值 Old rule value
     * @param newValue   新的规则值 New rule value
     */
    void onRuleChanged(String ruleName, Object oldValue, Object newValue);

    /**
     * 需要重新评估时调用
     * Called when re-evaluation is needed
     *
     * @param reason 触发原因 Reason for trigger
     */
    void onNeedReevaluate(String reason);
}
