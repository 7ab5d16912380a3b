package com.lanrobex.office.powerpoint;

/**
 * 打开演示文稿时设置的过滤器，由 {@link PresentationContext} 保存。
 */
public interface PresentationFilter {
}
