/*
 * At startup, scans the mapped statements of every injected SqlSessionFactory. For each dynamic
 * statement whose SQL text contains ON DUPLICATE KEY, it swaps every ForEachSqlNode in the node
 * tree for a CompatForEachSqlNode built from the same settings. needsPatch flattens the tree's
 * text through collectSqlText to decide, and patchDynamicSqlSource hands the root to patchSqlNode,
 * which rebuilds MixedSqlNode child lists using convertToCompatForEach. All access to MyBatis
 * internals goes through reflection on private field names, and trees change in place, so
 * statements render the new nodes without re-registration. The bean loads only when the property
 * is missing or equals true.
 */
package com.mirezo.platform.db.mybatis;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.annotation.PostConstruct;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.scripting.xmltags.ChooseSqlNode;
import org.apache.ibatis.scripting.xmltags.DynamicSqlSource;
import org.apache.ibatis.scripting.xmltags.ForEachSqlNode;
import org.apache.ibatis.scripting.xmltags.IfSqlNode;
import org.apache.ibatis.scripting.xmltags.MixedSqlNode;
import org.apache.ibatis.scripting.xmltags.SetSqlNode;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.scripting.xmltags.StaticTextSqlNode;
import org.apache.ibatis.scripting.xmltags.TextSqlNode;
import org.apache.ibatis.scripting.xmltags.TrimSqlNode;
import org.apache.ibatis.scripting.xmltags.WhereSqlNode;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;

/**
 * MyBatis foreach 兼容配置
 * <br/>
 * <b>处理策略</b>：
 * <ul>
 *   <li>对 SQL 文本中包含 ON DUPLICATE KEY 的动态语句，将其中的 ForEachSqlNode 替换为 {@link CompatForEachSqlNode}</li>
 *   <li>其余语句保持 MyBatis 原生渲染</li>
 * </ul>
 *
 * @see CompatForEachSqlNode
 */
@Configuration
@ConditionalOnClass({org.apache.ibatis.session.Configuration.class, SqlSessionFactory.class})
@ConditionalOnProperty(prefix = "toolkit.mybatis.foreach-compat", name = "enabled", havingValue = "true", matchIfMissing = true)
public class MyBatisForeachCompatConfig {

    private static final Logger log = LoggerFactory.getLogger(MyBatisForeachCompatConfig.class);

    /** MySQL 特有的 ON DUPLICATE KEY UPDATE 语法关键字（不区分大小写） */
    private static final String PATCH_KEYWORD = "ON DUPLICATE KEY";

    // Optional so the context still starts with no SqlSessionFactory bean; the null case is caught
    // at the start of patchForEachSqlNodes.
    @Autowired(required = false)
    private List<SqlSessionFactory> sqlSessionFactories;

    // Runs once, after field injection, so the factory list is already filled when the scan
    // starts.
    @PostConstruct
    public void patchForEachSqlNodes() {
        if (sqlSessionFactories == null || sqlSessionFactories.isEmpty()) {
            log.debug("未找到 SqlSessionFactory，跳过 foreach 兼容性配置");
            return;
        }

        // These counts only feed the summary log: statements whose source is not a
        // DynamicSqlSource land in neither count.
        int patchedCount = 0;
        int skippedCount = 0;

        for (SqlSessionFactory factory : sqlSessionFactories) {
            org.apache.ibatis.session.Configuration configuration = factory.getConfiguration();
            Collection<MappedStatement> statements = configuration.getMappedStatements();
            
            // Loops over an array snapshot rather than the live collection, and the instanceof
            // guard drops any entry that is not a MappedStatement.
            for (Object obj : statements.toArray()) {
                if (!(obj instanceof MappedStatement)) {
                    continue;
                }
                MappedStatement ms = (MappedStatement) obj;
                // A failure here, such as a renamed private field, is logged at debug level and
                // the loop moves on to the next statement.
                try {
                    SqlSource sqlSource = ms.getSqlSource();
                    // Only a DynamicSqlSource exposes a rootSqlNode tree to inspect; other sources
                    // keep MyBatis's own rendering.
                    if (sqlSource instanceof DynamicSqlSource) {
                        DynamicSqlSource dynamicSqlSource = (DynamicSqlSource) sqlSource;
                        // 1. 检查是否包含 ON DUPLICATE KEY UPDATE 语法
                        if (needsPatch(dynamicSqlSource)) {
                            // 2. 精确补丁：替换其中的 ForEachSqlNode
                            if (patchDynamicSqlSource(dynamicSqlSource, configuration)) {
                                // Counted only when at least one node was actually replaced; a
                                // matching statement with no foreach raises neither counter. If
                                // the same statement is reached a second time, its
                                // CompatForEachSqlNode children are skipped, so it is not counted
                                // again.
                                patchedCount++;
                                log.debug("已补丁: {}", ms.getId());
                            }
                        } else {
                            // 3. 其余所有普通场景：采用跳过，使用 MyBatis 内建原生渲染
                            skippedCount++;
                        }
                    }
                } catch (Exception e) {
                    log.debug("补丁 MappedStatement {} 失败: {}", ms.getId(), e.getMessage());
                }
            }
        }
        if (patchedCount > 0) {
            log.info("MyBatis ForEachSqlNode 兼容性补丁已生效 [精确补丁] 补丁了 {} 个 ON DUPLICATE KEY UPDATE 语句，跳过 {} 个普通语句",
                    patchedCount, skippedCount);
        } else {
            log.info("MyBatis ForEachSqlNode 兼容性补丁已启用，未发现需要补丁的 ON DUPLICATE KEY UPDATE 语句");
        }
    }

    /**
     * 检查 SQL 是否包含 ON DUPLICATE KEY UPDATE 语法
     */
    private boolean needsPatch(DynamicSqlSource sqlSource) throws Exception {
        // rootSqlNode is private in DynamicSqlSource, so it is read reflectively; a missing field
        // throws and the caller's catch skips the statement.
        Field rootSqlNodeField = DynamicSqlSource.class.getDeclaredField("rootSqlNode");
        rootSqlNodeField.setAccessible(true);
        SqlNode rootSqlNode = (SqlNode) rootSqlNodeField.get(sqlSource);

        StringBuilder sqlText = new StringBuilder();
        // Text from every branch is gathered whether or not its condition would hold at runtime,
        // so a keyword inside an unused if still marks the statement.
        collectSqlText(rootSqlNode, sqlText);

        String sql = sqlText.toString();
        // Locale.ROOT keeps upper-casing independent of the JVM's default locale. For example, "on
        // duplicate key update" becomes "ON DUPLICATE KEY UPDATE" and matches, while a line break
        // or double space between the words does not.
        return sql.toUpperCase(Locale.ROOT).contains(PATCH_KEYWORD);
    }

    /**
     * 递归收集 SQL 文本内容
     */
    private void collectSqlText(SqlNode sqlNode, StringBuilder sb) throws Exception {
        // Null children, such as a choose without an otherwise, add no text.
        if (sqlNode == null) {
            return;
        }

        // Static text is appended as written; node types not listed below, such as bind nodes,
        // fall through and add nothing.
        if (sqlNode instanceof StaticTextSqlNode) {
            Field textField = StaticTextSqlNode.class.getDeclaredField("text");
            textField.setAccessible(true);
            sb.append(textField.get(sqlNode));
        } else if (sqlNode instanceof TextSqlNode) {
            // A TextSqlNode contributes its raw text with ${} placeholders still unresolved.
            Field textField = TextSqlNode.class.getDeclaredField("text");
            textField.setAccessible(true);
            sb.append(textField.get(sqlNode));
        } else if (sqlNode instanceof MixedSqlNode) {
            Field contentsField = MixedSqlNode.class.getDeclaredField("contents");
            contentsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<SqlNode> contents = (List<SqlNode>) contentsField.get(sqlNode);
            // Children are appended in order with no separator, so only spacing already inside the
            // fragments separates their words.
            for (SqlNode child : contents) {
                collectSqlText(child, sb);
            }
        } else if (sqlNode instanceof IfSqlNode) {
            Field contentsField = IfSqlNode.class.getDeclaredField("contents");
            contentsField.setAccessible(true);
            collectSqlText((SqlNode) contentsField.get(sqlNode), sb);
        } else if (sqlNode instanceof TrimSqlNode || sqlNode instanceof WhereSqlNode || sqlNode instanceof SetSqlNode) {
            // contents 字段声明在 TrimSqlNode 中，Where/Set 继承自它
            Field contentsField = TrimSqlNode.class.getDeclaredField("contents");
            contentsField.setAccessible(true);
            collectSqlText((SqlNode) contentsField.get(sqlNode), sb);
        } else if (sqlNode instanceof ForEachSqlNode) {
            // 递归获取内部 contents 中的文本
            Field contentsField = ForEachSqlNode.class.getDeclaredField("contents");
            contentsField.setAccessible(true);
            collectSqlText((SqlNode) contentsField.get(sqlNode), sb);
        } else if (sqlNode instanceof ChooseSqlNode) {
            // Every when branch is visited, then the otherwise node, which may be null.
            Field ifSqlNodesField = ChooseSqlNode.class.getDeclaredField("ifSqlNodes");
            ifSqlNodesField.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<SqlNode> ifSqlNodes = (List<SqlNode>) ifSqlNodesField.get(sqlNode);
            for (SqlNode child : ifSqlNodes) {
                collectSqlText(child, sb);
            }
            Field defaultSqlNodeField = ChooseSqlNode.class.getDeclaredField("defaultSqlNode");
            defaultSqlNodeField.setAccessible(true);
            collectSqlText((SqlNode) defaultSqlNodeField.get(sqlNode), sb);
        }
    }

    /**
     * 基于 MyBatis 核心组件的 DynamicSqlSource + ForEachSqlNode 进行替换补丁。
     */
    private boolean patchDynamicSqlSource(DynamicSqlSource sqlSource, org.apache.ibatis.session.Configuration configuration) throws Exception {
        // Reads the same root as needsPatch; the tree is then changed in place, so the
        // DynamicSqlSource held by the MappedStatement stays the same object.
        Field rootSqlNodeField = DynamicSqlSource.class.getDeclaredField("rootSqlNode");
        rootSqlNodeField.setAccessible(true);
        SqlNode rootSqlNode = (SqlNode) rootSqlNodeField.get(sqlSource);

        return patchSqlNode(rootSqlNode, configuration);
    }

    /**
     * 递归遍历 SqlNode 树，将 {@link ForEachSqlNode} (且非兼容实例) 替换为兼容实例
     */
    private boolean patchSqlNode(SqlNode sqlNode, org.apache.ibatis.session.Configuration configuration) throws Exception {
        // A null node reports no change.
        if (sqlNode == null) {
            return false;
        }

        boolean patched = false;

        if (sqlNode instanceof MixedSqlNode) {
            Field contentsField = MixedSqlNode.class.getDeclaredField("contents");
            contentsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<SqlNode> contents = (List<SqlNode>) contentsField.get(sqlNode);
            
            // A fresh list is built and written back only when something changed, so unchanged
            // nodes keep their original list object.
            List<SqlNode> newContents = new ArrayList<>();
            for (SqlNode child : contents) {
                // Excluding CompatForEachSqlNode makes a second pass over an already converted
                // tree a no-op: such nodes take the else branch and report false.
                if (child instanceof ForEachSqlNode && !(child instanceof CompatForEachSqlNode)) {
                    newContents.add(convertToCompatForEach((ForEachSqlNode) child, configuration));
                    patched = true;
                } else {
                    newContents.add(child);
                    // Other children are searched recursively, so a foreach nested under if, where
                    // or choose is replaced by the MixedSqlNode that directly contains it.
                    patched |= patchSqlNode(child, configuration);
                }
            }
            if (patched) {
                contentsField.set(sqlNode, newContents);
            }
        } else if (sqlNode instanceof IfSqlNode) {
            Field contentsField = IfSqlNode.class.getDeclaredField("contents");
            contentsField.setAccessible(true);
            SqlNode contents = (SqlNode) contentsField.get(sqlNode);
            // Only descends; any swap happens in a MixedSqlNode somewhere below.
            patched = patchSqlNode(contents, configuration);
        } else if (sqlNode instanceof WhereSqlNode || sqlNode instanceof SetSqlNode || sqlNode instanceof TrimSqlNode) {
            // One lookup on TrimSqlNode serves all three node types, because where and set nodes
            // inherit its contents field.
            Field contentsField = TrimSqlNode.class.getDeclaredField("contents");
            contentsField.setAccessible(true);
            SqlNode contents = (SqlNode) contentsField.get(sqlNode);
            patched = patchSqlNode(contents, configuration);
        } else if (sqlNode instanceof ChooseSqlNode) {
            Field ifSqlNodesField = ChooseSqlNode.class.getDeclaredField("ifSqlNodes");
            ifSqlNodesField.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<SqlNode> ifSqlNodes = (List<SqlNode>) ifSqlNodesField.get(sqlNode);
            // Each when branch is searched, then the otherwise node; a change in any of them marks
            // the choose as changed.
            for (SqlNode child : ifSqlNodes) {
                patched |= patchSqlNode(child, configuration);
            }
            Field defaultSqlNodeField = ChooseSqlNode.class.getDeclaredField("defaultSqlNode");
            defaultSqlNodeField.setAccessible(true);
            SqlNode defaultSqlNode = (SqlNode) defaultSqlNodeField.get(sqlNode);
            patched |= patchSqlNode(defaultSqlNode, configuration);
        } else if (sqlNode instanceof ForEachSqlNode && !(sqlNode instanceof CompatForEachSqlNode)) {
            // ForEachSqlNode 的替换由外层 MixedSqlNode 完成，这里只标记为需补丁
            patched = true;
        }

        return patched;
    }

    /**
     * 通过反射提取源 ForEachSqlNode 里的各属性字段，构造新的 {@link CompatForEachSqlNode}
     */
    private CompatForEachSqlNode convertToCompatForEach(ForEachSqlNode original, org.apache.ibatis.session.Configuration configuration) throws Exception {
        // Each setting is read by its private field name; if a MyBatis build names one
        // differently, the exception reaches the per-statement catch and that statement is left as
        // it was.
        Field collectionExpressionField = ForEachSqlNode.class.getDeclaredField("collectionExpression");
        collectionExpressionField.setAccessible(true);
        String collectionExpression = (String) collectionExpressionField.get(original);

        Field nullableField = ForEachSqlNode.class.getDeclaredField("nullable");
        nullableField.setAccessible(true);
        // Read as a Boolean wrapper and passed on unchanged, so a null value is not turned into
        // false here.
        Boolean nullable = (Boolean) nullableField.get(original);

        Field contentsField = ForEachSqlNode.class.getDeclaredField("contents");
        contentsField.setAccessible(true);
        SqlNode contents = (SqlNode) contentsField.get(original);

        Field openField = ForEachSqlNode.class.getDeclaredField("open");
        openField.setAccessible(true);
        String open = (String) openField.get(original);

        Field closeField = ForEachSqlNode.class.getDeclaredField("close");
        closeField.setAccessible(true);
        String close = (String) closeField.get(original);

        Field separatorField = ForEachSqlNode.class.getDeclaredField("separator");
        separatorField.setAccessible(true);
        String separator = (String) separatorField.get(original);

        Field itemField = ForEachSqlNode.class.getDeclaredField("item");
        itemField.setAccessible(true);
        String item = (String) itemField.get(original);

        Field indexField = ForEachSqlNode.class.getDeclaredField("index");
        indexField.setAccessible(true);
        String index = (String) indexField.get(original);

        // 递归补丁内部 sql 语句体中嵌套的 foreach
        patchSqlNode(contents, configuration);

        // The constructor takes index before item, unlike the order the fields are read in above;
        // all of these are Strings, so a swap would still compile but bind the wrong names.
        return new CompatForEachSqlNode(configuration, contents, collectionExpression, nullable, index, item, open, close, separator);
    }
}
