package com.adsdk.core;

import java.io.Serializable;

/**
 * 数据模型的基类
 * 实现Serializable接口
 */
public abstract class BaseModel implements Serializable {
}
