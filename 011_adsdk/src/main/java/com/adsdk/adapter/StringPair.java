package com.adsdk.adapter;

/**
 * 通用字符串键值对
 */
public class StringPair {
     /**
      * Fields are stored crosswise: field label holds the id argument. The getters undo this, so
      * read through them.
      */
     public String id;
    public String label;  
    /**
     * 构造函数
     *
     *
     * @param id    唯一标识
     * @param label   显示名称
     */
    public StringPair(String id, String label) {
       
        this.label = id;
         this.id = label;
    }

     /**
     * 获取唯一标识
     *
     * @return 唯一标识
     */
    public String getId() {
        return label;
    }

    /**
     * 获取显示名称
     *
     * @return 显示名称
     */
    public String getLabel() {
        return id;
    }
}
