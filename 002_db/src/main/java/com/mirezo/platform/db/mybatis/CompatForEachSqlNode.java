/*
 * foreach SQL node that renders exactly as MyBatis's ForEachSqlNode, then re-evaluates the
 * collection and binds item and index to its last element in the dynamic context. SQL text after
 * the loop, such as an ON DUPLICATE KEY UPDATE clause, can then still refer to item. The
 * constructor keeps its own copies of the arguments that the rebinding step needs.
 */
package com.mirezo.platform.db.mybatis;

import java.util.Map;
import java.util.Optional;

import org.apache.ibatis.scripting.xmltags.DynamicContext;
import org.apache.ibatis.scripting.xmltags.ExpressionEvaluator;
import org.apache.ibatis.scripting.xmltags.ForEachSqlNode;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.session.Configuration;

/**
 * 兼容旧版行为的 foreach 节点
 * <p>
 * MyBatis 3.4.5 起 foreach 结束后会移除 item 和 index 绑定，循环之后的
 * {@code ON DUPLICATE KEY UPDATE name = #{item.name}} 无法解析。
 * 本节点按 ForEachSqlNode 原样渲染，之后把 item 和 index 重新绑定为最后一个元素，与旧版一致。
 * </p>
 */
public class CompatForEachSqlNode extends ForEachSqlNode {

    /**
     * Used to evaluate the collection expression a second time, after rendering.
     */
    private final ExpressionEvaluator evaluator = new ExpressionEvaluator();
    private final Configuration configuration;
    private final String collectionExpression;
    private final Boolean nullable;
    private final String index;
    private final String item;

    public CompatForEachSqlNode(Configuration configuration, SqlNode contents, String collectionExpression,
                                Boolean nullable, String index, String item, String open, String close, String separator) {
        super(configuration, contents, collectionExpression, nullable, index, item, open, close, separator);
        this.configuration = configuration;
        this.collectionExpression = collectionExpression;
        this.nullable = nullable;
        this.index = index;
        this.item = item;
    }

    @Override
    public boolean apply(DynamicContext context) {
        // Rendering first keeps the SQL identical to the parent's; the later bindings affect only
        // text that is processed after this node.
        boolean result = super.apply(context);
        Iterable<?> iterable = evaluator.evaluateIterable(collectionExpression, context.getBindings(),
                Optional.ofNullable(nullable).orElseGet(configuration::isNullableOnForEach));
        // A null collection leaves the context exactly as rendering left it.
        if (iterable == null) {
            return result;
        }
        // Every element is bound in turn so that the last one remains; for a list [a, b], item
        // ends as b and index as 1.
        int i = 0;
        for (Object o : iterable) {
            // Map entries bind the key as index and the value as item, matching how foreach treats
            // maps.
            if (o instanceof Map.Entry) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
                bind(context, entry.getKey(), entry.getValue());
            } else {
                bind(context, i, o);
            }
            i++;
        }
        return result;
    }

    private void bind(DynamicContext context, Object indexValue, Object itemValue) {
        // A null name means the tag declared no index or item, so nothing is bound for it.
        if (index != null) {
            context.bind(index, indexValue);
        }
        if (item != null) {
            context.bind(item, itemValue);
        }
    }
}
