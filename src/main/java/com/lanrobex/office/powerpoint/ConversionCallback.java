/*
 * Receives the task's lifecycle callbacks: start, error, outcome, and release.
 */
package com.lanrobex.office.powerpoint;

public abstract interface ConversionCallback
{
  public abstract void onStart();

  /**
   * 转换过程中发生错误的回调函数。
   */
  public abstract void onError(Exception e);

  /**
   * 转换结束且未出错、未取消时调用。
   */
  public abstract void onCancel();

  /**
   * 任务释放后调用。
   */
  public abstract void onFinish();
}
