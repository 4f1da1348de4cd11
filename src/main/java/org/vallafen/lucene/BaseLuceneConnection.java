/*
 * Serves a table-like view over one Lucene index directory and a tab-separated metadata file
 * stored inside it. The constructor opens a searcher and a reader on the directory, loads column
 * descriptions from the metadata into the shared column model, caches the total document count and
 * builds a query parser that turns numeric range syntax into numeric range queries. Search methods
 * take query text that is either Lucene syntax, the marker "ops" paired with a list of boolean
 * clauses (which filter builds from rules), or empty, which matches everything. Windowed queries
 * and exports run the search, sort by one column and turn each hit's stored fields into cell
 * strings through writeCellValue; the last total hit count is kept in numQueryMatching.
 */
package org.vallafen.lucene;

import edu.cornell.med.icb.iterators.TsvLineIterator;
import edu.cornell.med.icb.maps.LinkedHashToMultiTypeMap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.vallafen.lucene.analysis2.SpecialSymbolAnalyzer;

/**
 * Subclasses get the column model, the sort state and the search plumbing; a usable instance comes
 * from the String constructor, which opens the index and runs init.
 */
public abstract class BaseLuceneConnection implements DBConnection {

    protected static final Logger logger = Logger.getLogger(BaseLuceneConnection.class);

    /**
     * Path of the index directory as given by the caller, before it is made absolute.
     */
    protected String indexDirFilename;

    /**
     * Absolute path of index.metadata.txt inside the index directory; populateColumnModel reads it
     * and tableExists checks it.
     */
    protected String metadataFilename;

    /**
     * Runs every search; set to null once close has run.
     */
    protected IndexSearcher is;

    /**
     * Loads the stored fields for the document ids the searcher returns, so it must be open on the
     * same index as the searcher; set to null once close has run.
     */
    protected IndexReader reader;

    /**
     * Parses free query text for performLuceneQuery; it stays null until init has run.
     */
    protected QueryParser parser;

    /**
     * Given a table name, return the file name of the lucene index for that table.
     * @param luceneIndexDirFilename the name of the lucene directory index for a given table
     * @return the filename of the lucene index
     */
    public static String existingDbFilenameForRoot(String luceneIndexDirFilename) {
        // The argument is returned unchanged, so the index file name is the directory name itself.
        return luceneIndexDirFilename;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases the reader and searcher when the object is collected without an explicit close;
        // close ignores handles that are already null.
        close();
    }

    protected BaseLuceneConnection() {
    }

    /**
     * @param indexDirFilename the filename of the lucene index directory
     * @throws Exception
     */
    public BaseLuceneConnection(final String indexDirFilename) throws Exception {

        // Example: for "data/idx" the metadata path becomes the absolute form of data/idx followed
        // by /index.metadata.txt.
        final String metadataPath = new File(indexDirFilename).getAbsolutePath() + "/index.metadata.txt";
        this.indexDirFilename = indexDirFilename;
        this.metadataFilename = metadataPath;
        // Both the searcher and the reader are opened on this directory.
        final FSDirectory dir = FSDirectory.open(new File(indexDirFilename));
        this.is = new IndexSearcher(dir);

        this.reader = IndexReader.open(dir);

        this.columnModel = new ColumnModel();

        // The column model is filled before countRows and init run; init fills it a second time
        // before it builds the parser.
        populateColumnModel();

        // Caches the unfiltered document count in unfilteredCount, which exportQueryWhere later
        // uses as its result limit.
        countRows();
        init();
    }

    public String[] getUserColumnNames() {
        return this.columnModel.getUserColumnNames();
    }

    public List<ColumnDescriptor> getUserColumns() {
        return this.columnModel.getUserColumns();
    }

    public String[] getInternalColumnNames() {
        return this.columnModel.getInternalColumnNames();
    }

    /**
     * Must run before any text query is parsed, because parser is only created here; "col_0" is
     * the default field for terms that name no field.
     */
    public void init() throws Exception {
        populateColumnModel();
        parser = new CustomQueryParser(Version.LUCENE_CURRENT, "col_0",
                new SpecialSymbolAnalyzer(Version.LUCENE_CURRENT), columnModel);
    }

    /**
     * This initializer is replaced by the constructor's own ColumnModel; populateColumnModel
     * clears and refills that same object in place, so the CustomQueryParser built in init keeps
     * seeing the current columns.
     */
    protected ColumnModel columnModel = new ColumnModel();

    protected Directory directory;

    protected Object2IntMap<String> queryToCountMap;

    /**
     * Zero means the count has not been taken yet, or the index held no documents; countRowsWhere
     * then asks the reader again.
     */
    protected int unfilteredCount;

    /**
     * Rebuilds the column model from the metadata TSV, one row per field, with headers fieldName,
     * fieldType, i, actualFieldName, fieldGroup, fieldMinValue, fieldMaxValue, hasPosInf,
     * hasNegInf and hasNan. Rows of type StringSortable are not added, so those fields get no
     * entry in the column model. prepareUserColumns runs after all rows are read.
     */
    @Override
    public void populateColumnModel() throws IOException {
        logger.debug("Reading index metadata from file " + metadataFilename);

        columnModel.clear();

        //clear the columnModel and repopulate it
        for (LinkedHashToMultiTypeMap<String> line : new TsvLineIterator(metadataFilename)) {
            // fieldName is the internal column name (the name searched and sorted on), while
            // actualFieldName becomes the display name returned by getUserColumnName.
            String fieldName = line.getString("fieldName");
            String fieldType = line.getString("fieldType");
            logger.trace("fieldName=" + fieldName + " fieldType=" + fieldType);

            //Do not add columns that nobody can see: 'StringSortable'
            if (!"StringSortable".equals(fieldType)) {
                // The details object is registered in the model first and filled in afterwards by
                // the setters below.
                DbColumnDetails details = new DbColumnDetails();
                columnModel.put(fieldName, details);//column name, field details
                //populate column model
                details.setColumnNum(line.getInt("i"));
                details.setIndexed(true);
                details.setSortable(true);
                details.setDbColumnName(fieldName);
                details.setColumnName(line.getString("actualFieldName"));
                details.setColumnType(fieldType);
                // A comma-separated group list such as "a,b" becomes a list of two groups; a value
                // with no comma becomes a single-element list.
                details.setColumnGroups(Arrays.asList(line.getString("fieldGroup").split(",")));
                // Numeric types with an empty bound get 0; other types accept only an empty bound
                // (giving NaN), and any other value makes convertNumeric throw.
                details.setMinValue(convertNumeric(line.getString("fieldMinValue"), fieldType));
                details.setMaxValue(convertNumeric(line.getString("fieldMaxValue"), fieldType));
                // convertBool ignores the type: missing or empty flags become false, otherwise
                // Boolean.valueOf decides, so only "true" in any letter case gives true.
                details.setHasPosInf(convertBool(line.getString("hasPosInf"), fieldType));
                details.setHasNegInf(convertBool(line.getString("hasNegInf"), fieldType));
                details.setHasNan(convertBool(line.getString("hasNan"), fieldType));
            }
        }

        // Runs once, after all rows are in, so it sees the complete set of columns.
        columnModel.prepareUserColumns();
        logger.debug("...done");
    }

    /**
     * Parses a metadata bound according to the column type, compared case-insensitively. Float
     * values are parsed as float and then widened, so "0.1" comes back as the float nearest 0.1,
     * not the double. For Float, Double and Integer, a null or empty value gives 0. For any other
     * type an empty string gives NaN, and anything else, null included, throws
     * UnsupportedOperationException.
     */
    double convertNumeric(final String value, final String fieldType) {
        if ("Float".equalsIgnoreCase(fieldType)) {
            if (value == null || value.equals("")) return 0.0f;
            return Float.valueOf(value);
        } else if ("Double".equalsIgnoreCase(fieldType)) {
            if (value == null || value.equals("")) return 0.0d;
            return Double.valueOf(value);
        } else if ("Integer".equalsIgnoreCase(fieldType)) {
            if (value == null || value.equals("")) return 0;
            return Integer.valueOf(value);
        } else if ("".equals(value)) return Double.NaN;
        else
            throw new UnsupportedOperationException("The type of the argument is not recognized as numeric: " + value);
    }

    /**
     * The fieldType argument plays no part in the result.
     */
    boolean convertBool(final String value, final String fieldType) {
        if (value == null || value.equals("")) return false;
        return Boolean.valueOf(value);
    }

    /**
     * With non-empty query text, runs the search asking for a single hit, since totalHits counts
     * every match whatever the requested limit, and records that total in numQueryMatching. With
     * null or empty text, returns the reader's document count, cached after the first non-zero
     * result. numQueryMatching is not updated in that case.
     */
    @Override
    public int countRowsWhere(final String luceneQuery, final List<BooleanClauseWithQuery> luceneQueryOps)
            throws Exception {

        if (luceneQuery != null && luceneQuery.length() != 0) {
            final long start = System.currentTimeMillis();
            final TopDocs hits = performLuceneQuery(luceneQuery, luceneQueryOps, null, 1);
            final long end = System.currentTimeMillis();
            logger.debug("Lucene count for query=" + luceneQuery + " took " + (end - start) + " ms");
            numQueryMatching = hits.totalHits;
            return hits.totalHits;
        } else {
            if (unfilteredCount > 0) return unfilteredCount;
            unfilteredCount = reader.numDocs();
            return unfilteredCount;
        }
    }

    /**
     * Builds the query and optional sort from text. Text is parsed only when both text and ops are
     * non-null; the text "ops" in any case instead combines the clause list; empty text, or a null
     * text or ops list, selects every document. sortingDetails has the form "<internal column>
     * <asc|desc>". Sorting applies only to Integer, Double, Float and String columns; for other
     * types hits come back in the searcher's default order.
     */
    private TopDocs performLuceneQuery(final String luceneQuery, final List<BooleanClauseWithQuery> luceneQueryOps,
                                       final String sortingDetails, final int maxResults) throws ParseException, IOException {
        Query query;

        if (luceneQuery != null && luceneQueryOps != null) {//If both luceneQuery and luceneQueryOps are specified
            if (luceneQuery.length() > 0 && !luceneQuery.equalsIgnoreCase("ops")) {
                query = parser.parse(luceneQuery);
            } else
            if (luceneQuery.equalsIgnoreCase("ops")) {
                // Null entries are skipped; booleanClause returns null when a range bound could
                // not be parsed, so such a rule adds no condition to the query.
                query = new BooleanQuery();
                for (BooleanClauseWithQuery luceneQueryOp : luceneQueryOps) {
                    if (luceneQueryOp != null) {
                        BooleanClause.Occur occur = luceneQueryOp.getOccur();
                        Query queryOp = luceneQueryOp.getQuery();
                        ((BooleanQuery) query).add(queryOp, occur);
                    }
                }
            } else {
                //select all data
                query = new MatchAllDocsQuery();
            }
        } else {
            //select all data
            query = new MatchAllDocsQuery();
        }
        Sort sort = null;
        if (sortingDetails != null && sortingDetails.length() > 0) {
            // The limit of two splits keeps everything after the first space as the direction; a
            // value with no space leaves only one token and reading the direction fails.
            final String[] detailsTokens = sortingDetails.split(" ", 2);
            String sortColumnName = detailsTokens[0];
            final String sortDirection = detailsTokens[1];
            // Any direction other than "desc" (in any letter case) sorts ascending.
            boolean sortReverse = sortDirection.toLowerCase().equals("desc");

            // The sort column must have a type in the column model, because the type is
            // dereferenced right away.
            String columnType = columnModel.getColumnType(sortColumnName);
            if (columnType.equalsIgnoreCase("Integer")) {
                sort = new Sort(new SortField(sortColumnName, SortField.INT, sortReverse));
            } else if (columnType.equalsIgnoreCase("Double")) {
                sort = new Sort(new SortField(sortColumnName, SortField.DOUBLE, sortReverse));
            } else if (columnType.equalsIgnoreCase("Float")) {
                sort = new Sort(new SortField(sortColumnName, SortField.FLOAT, sortReverse));
            } else if (columnType.equalsIgnoreCase("String")) {
                // String columns sort on a companion field named with an "_s" suffix, e.g. col_3
                // sorts on col_3_s.
                sortColumnName += "_s";
                sort = new Sort(new SortField(sortColumnName, SortField.STRING, sortReverse));
            }
        }
        // The null argument passes no filter to the searcher.
        if (sort != null)
            return is.search(query, null, maxResults, sort);
        else
            return is.search(query, maxResults);
    }

    /**
     * Perform a lucene query
     *
     * @param query      to perform
     * @param maxResults number of results requested.
     * @return the matching documents.
     * @throws org.apache.lucene.queryParser.ParseException
     * @throws java.io.IOException
     */
    private TopDocs performLuceneQuery(final Query query,
                                       final int maxResults) throws ParseException, IOException {
        // Same sort mapping as the text-based overload, but the sort always comes from the current
        // column sort state through buildSortingDetails.
        Sort sort = null;
        final String sortingDetails = buildSortingDetails();

        String[] detailsTokens = sortingDetails.split(" ", 2);
        String sortColumnName = detailsTokens[0];
        String sortDirection = detailsTokens[1];
        boolean sortReverse = sortDirection.toLowerCase().equals("desc");

        String columnType = columnModel.getColumnType(sortColumnName);
        if (columnType.equalsIgnoreCase("Integer")) {
            sort = new Sort(new SortField(sortColumnName, SortField.INT, sortReverse));
        } else if (columnType.equalsIgnoreCase("Double")) {
            sort = new Sort(new SortField(sortColumnName, SortField.DOUBLE, sortReverse));
        } else if (columnType.equalsIgnoreCase("Float")) {
            sort = new Sort(new SortField(sortColumnName, SortField.FLOAT, sortReverse));
        } else if (columnType.equalsIgnoreCase("String")) {
            sortColumnName += "_s";
            sort = new Sort(new SortField(sortColumnName, SortField.STRING, sortReverse));
        }

        if (sort != null)
            return is.search(query, null, maxResults, sort);
        else
            return is.search(query, maxResults);
    }


    /**
     * Generate lucene query based on provided rules.
     *
     * @param operator op to use in conjunction with given rules
     * @param rules    the rules to translate into lucene clauses
     * @return the "ops" query with one clause per rule
     */
    public RulesForLucene criteriaRulesForLucene(final String operator, final Rules rules) {
        // Turns grid rules into an "ops" query: the group operator picks MUST (it starts with
        // "and", in any case) or SHOULD for every clause, except that "ne" always uses MUST_NOT.
        // Rules with any other operation are dropped. Example: operator "AND" with the rule col_2
        // ge "5" on an Integer column gives one MUST clause over the range from 5 to
        // Integer.MAX_VALUE, both ends included.
        final RulesForLucene result = new RulesForLucene();
        // The "ops" marker tells performLuceneQuery to build a BooleanQuery from operators instead
        // of parsing text.
        result.query = "ops";
        List<BooleanClauseWithQuery> luceneOps = new ArrayList<BooleanClauseWithQuery>();

        BooleanClause.Occur defaultOccur;
        if (operator.toLowerCase().startsWith("and"))
            defaultOccur = BooleanClause.Occur.MUST;
        else
            defaultOccur = BooleanClause.Occur.SHOULD;

        for (Rule rule : rules.getRules()) {
            final String op = rule.getOperation();
            String field = rule.getField();
            String columnType = columnModel.getColumnType(field);
            final String data = rule.getData();
            // eq and cn use the same TermQuery, so cn also matches only the exact indexed term.
            if (op.equalsIgnoreCase("eq") || op.equalsIgnoreCase("cn") || op.equalsIgnoreCase("ne")) {
                final BooleanClause.Occur localOccur = op.equalsIgnoreCase("ne") ? BooleanClause.Occur.MUST_NOT : defaultOccur;
                // Column types are compared case-sensitively here; a missing type or any type
                // other than these three is treated as text and gets a term query.
                if (!("Integer".equals(columnType) || "Double".equals(columnType) || "Float".equals(columnType))) {
                    luceneOps.add(booleanClause(localOccur, luceneEqOp(field, data)));
                } else {
                    //if this is a numeric column:
                    luceneOps.add(booleanClause(localOccur, //force SHOULD/MUST/MUST_NOT
                            luceneNumericRangeOp(field, columnType, data, data, true, true)));
                }
            } else if (op.equalsIgnoreCase("gt")) {
                // "max" stands for the type's largest finite value and the lower end is excluded,
                // so gt 5 on an Integer column covers 6 up to Integer.MAX_VALUE.
                luceneOps.add(booleanClause(defaultOccur,
                        luceneNumericRangeOp(field, columnType, data, "max", false, true)));
            } else if (op.equalsIgnoreCase("ge")) {
                luceneOps.add(booleanClause(defaultOccur, luceneNumericRangeOp(field, columnType,
                        data, "max", true, true)));
            } else if (op.equalsIgnoreCase("lt")) {
                // "min" stands for the column minimum read from the metadata, so lt 5 covers that
                // minimum up to but not including 5.
                luceneOps.add(booleanClause(defaultOccur,
                        luceneNumericRangeOp(field, columnType, "min", data, true, false)));
            } else if (op.equalsIgnoreCase("le")) {
                luceneOps.add(booleanClause(defaultOccur,
                        luceneNumericRangeOp(field, columnType, "min", data, true, true)));
            }
        }
        result.operators = luceneOps;
        return result;
    }

    /**
     * Returns null when the query is null, so that performLuceneQuery can skip the clause.
     */
    BooleanClauseWithQuery booleanClause(final BooleanClause.Occur occur, final Query query) {
        if (query != null) {
            return new BooleanClauseWithQuery(occur, query);
        } else return null;
    }

    /**
     * Each handle is set to null after closing, so a second call does nothing.
     */
    @Override
    public void close() throws IOException {
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (is != null) {
            is.close();
            is = null;
        }
    }

    @Override
    public boolean tableExists() {
        // Existence is judged only by the metadata file.
        return new File(metadataFilename).exists();
    }

    @Override
    public boolean tableExists(final String tableName) {
        // Returns true for any table name.
        return true;
    }

    @Override
    public void dropTable() {

    }

    @Override
    public String getTableName() {
        // No table or primary-key name is reported for an index-backed connection.
        return null;
    }

    @Override
    public String getPrimaryKeyColumnName() {
        return null;
    }

    @Override
    public int countRows() throws Exception {
        // Passing null as the query selects the cached unfiltered count path of countRowsWhere.
        return countRowsWhere(null, null);
    }

    /**
     * Given a column field and left and right boundaries, generate a matching numeric range query term
     * Boundaries are processed accordingly to specified inclusiveness policy.
     *
     * @param field            column name in lucene to apply query
     * @param columnType       column type (accepts "Double" or "Integer" or "Float")
     * @param leftRangeValue   left boundary for term
     * @param rightRangeValue  right boundary for term
     * @param leftInclusive    include left term boundary
     * @param rightInclusive   include right term boundary
     * @return the range query, or null if a boundary is invalid or the type is not numeric
     */
    private Query luceneNumericRangeOp(final String field, String columnType, String leftRangeValue, String rightRangeValue,
                                       final boolean leftInclusive, final boolean rightInclusive) {
        // Parse failures are marked with the type's MIN_VALUE. For Integer that is the most
        // negative int, but for Float and Double it is the smallest positive value, and any input
        // that parses to exactly that value is also rejected. A rejected range logs an error and
        // yields null.
        if (columnType.equalsIgnoreCase("Integer")) {

            // fixIntValues has no infinity or NaN words, so "inf" on an Integer column counts as a
            // parse failure.
            List<Integer> fixed = fixIntValues(field, leftRangeValue, rightRangeValue);
            int leftNumber = fixed.get(0);
            int rightNumber = fixed.get(1);

            if (leftNumber != Integer.MIN_VALUE && rightNumber != Integer.MIN_VALUE) {
                logger.debug(String.format("int numeric range query [l=%s (incl=%s), r=%s (incl=%s)]",
                        leftRangeValue, leftInclusive, rightRangeValue, rightInclusive));
                return NumericRangeQuery.newIntRange(field, leftNumber, rightNumber, leftInclusive, rightInclusive);
            } else {
                logger.error(String.format("INVALID int numeric range query [l=%s (incl=%s), r=%s (incl=%s)]",
                        leftRangeValue, leftInclusive, rightRangeValue, rightInclusive));
                return null;
            }
        } else if (columnType.equalsIgnoreCase("Float")) {

            // Unlike the Integer case, "inf", "+inf", "-inf" and "nan" are accepted and become the
            // matching special float values.
            List<Float> fixed = fixFloatValues(field, leftRangeValue, rightRangeValue);
            float leftNumber = fixed.get(0);
            float rightNumber = fixed.get(1);

            if (leftNumber != Float.MIN_VALUE && rightNumber != Float.MIN_VALUE) {
                logger.debug(String.format("float numeric range query [l=%s (incl=%s), r=%s (incl=%s)]",
                        leftRangeValue, leftInclusive, rightRangeValue, rightInclusive));
                return NumericRangeQuery.newFloatRange(field, leftNumber, rightNumber, leftInclusive, rightInclusive);
            } else {
                logger.error(String.format("INVALID float numeric range query [l=%s (incl=%s), r=%s (incl=%s)]",
                        leftRangeValue, leftInclusive, rightRangeValue, rightInclusive));
                return null;
            }
        } else if (columnType.equalsIgnoreCase("Double")) {
            List<Double> fixed = fixDoubleValues(field, leftRangeValue, rightRangeValue);
            double leftNumber = fixed.get(0);
            double rightNumber = fixed.get(1);

            if (leftNumber != Double.MIN_VALUE && rightNumber != Double.MIN_VALUE) {
                logger.debug(String.format("double numeric range query [l=%s (incl=%s), r=%s (incl=%s)]",
                        leftRangeValue, leftInclusive, rightRangeValue, rightInclusive));
                return NumericRangeQuery.newDoubleRange(field, leftNumber, rightNumber, leftInclusive, rightInclusive);
            } else {
                logger.error(String.format("INVALID double numeric range query [l=%s (incl=%s), r=%s (incl=%s)]",
                        leftRangeValue, leftInclusive, rightRangeValue, rightInclusive));
                return null;
            }
        }
        // Types other than Integer, Float and Double get no range query.
        return null;
    }

    /**
     * Create Filters object from top search constraints (columnsModel and filters).
     *
     * @param filteredColumnsModel Map of {@link org.vallafen.lucene.DbColumnDetails} representing search constraints
     * @param params               Map that includes the filter groups (as mapped by DateTables - field:INT number/value)
     */
    @Override
    public Filters createFiltersFromTopSearch(final Map<String, DbColumnDetails> filteredColumnsModel,
                                              final Map<String, String> params) {
        // columnModel.getInfo() supplies the column metadata FiltersUtil uses to read the request
        // parameters.
        return FiltersUtil.createFiltersFromTopSearch(filteredColumnsModel, params, columnModel.getInfo());
    }


    /**
     * Create Filters object from DataTables constraints (based on columnsModel and filters).
     *
     * @param filteredColumnsModel Map of {@link org.vallafen.lucene.DbColumnDetails} representing search constraints
     * @param params               Map that includes the filter groups (as mapped by DateTables - field:INT number/value)
     */
    @Override
    public Filters createFiltersFromTopSearchDT(final Map<String, DbColumnDetails> filteredColumnsModel,
                                                final Map<String, String> params) {

        // Same as createFiltersFromTopSearch, but reads the parameter layout that filter detects
        // through the sEcho key.
        return FiltersUtil.createFiltersFromTopSearchDT(filteredColumnsModel, params, columnModel.getInfo());
    }

    public String getUserColumnName(String internalColumnName) {
        return columnModel.getUserColumnName(internalColumnName);
    }

    @Override
    public QueryTuple filter(Map<String, DbColumnDetails> filteredColumnsModel, Map<String, String> params, int maxFilters) {

        Filters filters;
        // The presence of an sEcho parameter selects the DataTables parameter layout.
        if (params.containsKey("sEcho")) {
            //using DataTables? map newer structure:
            filters = createFiltersFromTopSearchDT(filteredColumnsModel, params);
        } else
            //using old AAData? map old structure:
            filters = createFiltersFromTopSearch(filteredColumnsModel, params);

        // With rules, the tuple carries the "ops" marker and its clauses, and the flag is false.
        if (filters.getRules().size() != 0) {
            final RulesForLucene rulesForLucene = criteriaRulesForLucene(filters.getGroupOp(), filters.getRules());
            final String sql = rulesForLucene.query;
            final List<BooleanClauseWithQuery> parameters = rulesForLucene.operators;
            return new QueryTuple(sql, parameters, false);
        } else {
            // The empty query text later makes performLuceneQuery match every document and
            // countRowsWhere return the unfiltered count.
            return new QueryTuple("", new ArrayList<>(), true/*no filtering since everything is matched!*/);
        }
    }

    @Override
    public void exportQueryWhere(final OutputStream outputStreamOrResponse, final List<String> columnDbNamesList, final String whereSql, final List<BooleanClauseWithQuery> whereValues, final String sortingDetails) throws IOException, ParseException {

        // Writes the matching rows as tab-separated lines, with a header line of display names
        // before the first row. No rows means no header either. At most unfilteredCount hits are
        // fetched, which is the document count taken when the connection was opened.
        final LineByLineExporter exporter = new LineByLineExporter(outputStreamOrResponse);
        try {
            final StringBuilder row = new StringBuilder();
            final StringBuilder cell = new StringBuilder();
            final TopDocs hits = performLuceneQuery(whereSql, whereValues, sortingDetails, unfilteredCount);
            // totalHits can be used as the bound because it never exceeds the number of documents,
            // so every index stays inside scoreDocs.
            for (int rowNum = 0; rowNum < hits.totalHits; rowNum++) {
                final ScoreDoc scoreDoc = hits.scoreDocs[rowNum];
                final Document document = reader.document(scoreDoc.doc);
                row.setLength(0);
                int colNo = 0;
                for (final String colName : columnDbNamesList) {
                    // each cell on its own, as the pages write them, so that empty cells keep their separator
                    cell.setLength(0);
                    writeCellValue(cell, document, colName);
                    // The tab is placed before every cell but the first, so a row of n columns
                    // always has n-1 tabs even when cells are empty.
                    if (colNo++ > 0) row.append('\t');
                    row.append(cell);
                }
                // The header is built only once, on the first row, from the same column list, so
                // it lines up with the data columns.
                if (rowNum == 0) {
                    StringBuffer line = new StringBuffer();
                    int index = 0;
                    for (String columnName : columnDbNamesList) {
                        line.append(columnModel.getUserColumnName(columnName));
                        if (++index != columnDbNamesList.size()) {
                            line.append("\t");
                        }
                    }
                    exporter.exportLine(line);
                }
                exporter.exportLine(row);
            }
        } finally {
            // Calling finished in the finally block closes the export even when a search or a
            // write throws.
            exporter.finished();
        }
    }

    private Query luceneEqOp(String field, String data) {
        // The data is used as a single whole term, with no analysis.
        return new TermQuery(new Term(field, data));
    }

    /**
     * Turns each bound into an int: a value starting with "min" becomes the column minimum cast to
     * int, a value starting with "max" becomes Integer.MAX_VALUE, others are parsed, and text that
     * does not parse becomes Integer.MIN_VALUE. The list keeps the order of the arguments, so
     * index 0 is the left bound.
     */
    private List<Integer> fixIntValues(String field, String... values) {
        int min = (int) columnModel.getMinValue(field);
        List<Integer> fixed = new ArrayList<Integer>();
        for (String value : values) {

            if (value.startsWith("min"))
                fixed.add(min);
            else
                if (value.startsWith("max"))
                    fixed.add(Integer.MAX_VALUE);
                else
                    try {
                        fixed.add(Integer.valueOf(value));
                    } catch (NumberFormatException e) {
                        fixed.add(Integer.MIN_VALUE);
                    }
        }
        return fixed;
    }
    /**
     * Like fixIntValues, with extra words: values starting with "inf" or "+inf" give positive
     * infinity, "-inf" gives negative infinity and exactly "nan" gives NaN. The checks are
     * case-sensitive; other text that Double.valueOf accepts, such as "Infinity", is parsed
     * normally. Text that fails to parse becomes Double.MIN_VALUE.
     */
    private List<Double> fixDoubleValues(String field, String... values) {
        double min = columnModel.getMinValue(field);
        List<Double> fixed = new ArrayList<Double>();
        for (String value : values) {

            if (value.startsWith("min"))
                fixed.add(min);
            else
                if (value.startsWith("max"))
                    fixed.add(Double.MAX_VALUE);
                else
                if (value.startsWith("inf") || value.startsWith("+inf"))
                    fixed.add(Double.POSITIVE_INFINITY);
                else
                if (value.startsWith("-inf"))
                    fixed.add(Double.NEGATIVE_INFINITY);
                else
                if (value.equals("nan"))
                    fixed.add(Double.NaN);
                else
                    try {
                        fixed.add(Double.valueOf(value));
                    } catch (NumberFormatException e) {
                        fixed.add(Double.MIN_VALUE);
                    }
        }
        return fixed;
    }
    /**
     * Same mapping as fixDoubleValues, for float values; text that fails to parse becomes
     * Float.MIN_VALUE.
     */
    private List<Float> fixFloatValues(String field, String... values) {
        float min = (float) columnModel.getMinValue(field);
        List<Float> fixed = new ArrayList<Float>();
        for (String value : values) {

            if (value.startsWith("min"))
                fixed.add(min);
            else
                if (value.startsWith("max"))
                    fixed.add(Float.MAX_VALUE);
                else
                    if (value.startsWith("inf") || value.startsWith("+inf"))
                        fixed.add(Float.POSITIVE_INFINITY);
                    else
                        if (value.startsWith("-inf"))
                            fixed.add(Float.NEGATIVE_INFINITY);
                        else
                            if (value.equals("nan"))
                                fixed.add(Float.NaN);
                            else
                    try {
                        fixed.add(Float.valueOf(value));
                    } catch (NumberFormatException e) {
                        fixed.add(Float.MIN_VALUE);
                    }
        }
        return fixed;
    }

    /**
     * Total matches of the last count or windowed query; countRowsWhere updates it only when given
     * query text.
     */
    private int numQueryMatching;

    public int getNumQueryMatching() {
        return numQueryMatching;
    }

    @Override
    public List<String[]> windowedQueryWhere(final List<String> columnDbNamesList, final String whereSql,
                                             final List<BooleanClauseWithQuery> whereValues, String sortingDetails,
                                             final int offset, final int maximum) throws IOException, ParseException {
        // The debug line is written only when both the query text and the clause list are
        // non-null.
        if (whereSql != null && whereValues != null)
            logger.debug(String.format("Lucene columnDbNamesList: %s query: %s luceneQueryOps: %s sortingDetails: %s offset: %d maximum: %d ", columnDbNamesList.size() > 0 ? ObjectArrayList.wrap(columnDbNamesList.toArray()).toString() : "null",
                    whereSql, whereValues.size() > 0 ? ObjectArrayList.wrap(whereValues.toArray()).toString() : "null", sortingDetails, offset, maximum));
        //when sortingDetails are null, we'll use the columns clicked by the user:
        if (sortingDetails == null) {
            // A null sort comes from the column sort state; an empty string instead turns sorting
            // off.
            sortingDetails = buildSortingDetails();
        }

        // Fetches hits only up to the end of the window, and at least one. Example: offset 20,
        // maximum 10 and 25 matches fetch 30, find 25, and endIndex 29 is cut back to 24, giving 5
        // rows.
        final TopDocs hits = performLuceneQuery(whereSql, whereValues, sortingDetails, Math.max(1, offset + maximum));
        numQueryMatching = hits.totalHits;
        final List<String[]> rows = new ArrayList<String[]>(maximum);
        if (maximum > 0 && offset < hits.totalHits) {

            int startIndex = offset;
            int endIndex = startIndex + maximum - 1;
            if (endIndex > hits.totalHits - 1) endIndex = hits.totalHits - 1;

            final long start = System.currentTimeMillis();
            final StringBuilder sb = new StringBuilder();
            for (int rowNum = startIndex; rowNum <= endIndex; rowNum++) {
                final ScoreDoc scoreDoc = hits.scoreDocs[rowNum];
                final Document document = reader.document(scoreDoc.doc);
                final String[] row = new String[columnDbNamesList.size()];
                rows.add(row);
                int colNo = 0;
                for (final String colName : columnDbNamesList) {
                    sb.setLength(0);
                    // The builder is cleared before each cell so that writeCellValue adds no tab,
                    // and each cell string holds only its own value.
                    writeCellValue(sb, document, colName);
                    row[colNo++] = sb.toString();
                }
            }
            final long end = System.currentTimeMillis();
            logger.debug(String.format("Lucene query=%s returning %d rows took %d ms", whereSql, rows.size(), end - start));
        }
        return rows;
    }

    /**
     * With no column chosen the sort is "col_0 asc"; otherwise it is the internal column name at
     * the stored index plus the stored order, e.g. index 2 with "desc" becomes the third internal
     * name followed by " desc".
     */
    private String buildSortingDetails() {
        String sortingDetails;
        if (sortInternalColumnIndex == -1) {
            sortingDetails = "col_0 asc";
        } else {
            sortingDetails = getInternalColumnNames()[sortInternalColumnIndex] + " " + sortOrder;
        }
        return sortingDetails;
    }

    /**
     * Runs an already-built query, sorted by the column sort state, and cuts out the same offset
     * and maximum window as the text-based overload.
     */
    public List<String[]> windowedQueryWhere(final List<String> columnDbNamesList, Query query,
                                             final int offset, final int maximum) throws IOException, ParseException {
        final TopDocs hits = performLuceneQuery(query, Math.max(1, offset + maximum));
        numQueryMatching = hits.totalHits;
        final List<String[]> rows = new ArrayList<String[]>(maximum);
        if (maximum > 0 && offset < hits.totalHits) {

            int startIndex = offset;
            int endIndex = startIndex + maximum - 1;
            if (endIndex > hits.totalHits - 1) endIndex = hits.totalHits - 1;

            final long start = System.currentTimeMillis();
            final StringBuilder sb = new StringBuilder();
            for (int rowNum = startIndex; rowNum <= endIndex; rowNum++) {
                final ScoreDoc scoreDoc = hits.scoreDocs[rowNum];
                final Document document = reader.document(scoreDoc.doc);
                final String[] row = new String[columnDbNamesList.size()];
                rows.add(row);
                int colNo = 0;
                for (final String colName : columnDbNamesList) {
                    sb.setLength(0);
                    writeCellValue(sb, document, colName);
                    row[colNo++] = sb.toString();
                }
            }
            final long end = System.currentTimeMillis();
            logger.debug(String.format("Lucene query=%s returning %d rows took %d ms", query.toString(), rows.size(), end - start));
        }
        return rows;
    }


    /**
     * Append the value of a column to the row being built; numeric values below the column minimum are left empty.
     * @param sb StringBuilder instance
     * @param document lucene document holding the row
     * @param colName name of column in document
     */
    public void writeCellValue(final StringBuilder sb, final Document document, final String colName) {

        // Values of numeric columns that are below the column minimum from the metadata produce an
        // empty cell; a document without the field adds nothing. A non-empty builder gets a tab
        // first, so one builder can collect a whole row. Example: with minimum 0, an Integer cell
        // "-1" is left empty while "3" is written.
        String[] numericTypes = new String[]{"Integer", "Float", "Double"};
        final int INTEGER = 0;
        final int FLOAT = 1;
        final int DOUBLE = 2;

        if (sb.length() > 0) {
            sb.append('\t');
        }
        final Fieldable fieldable = document.getFieldable(colName);
        String fieldType = columnModel.getColumnType(colName);

        if (fieldable != null) {
            final String cellValue = fieldable.stringValue();
            // indexOf matches case-sensitively, so a missing type or one spelled in another case
            // falls to the default branch and is written as stored.
            switch (indexOf(numericTypes, fieldType)) {
                case INTEGER:
                    int cellValueNum = Integer.parseInt(cellValue);
                    // A stored integer that does not parse throws NumberFormatException from
                    // parseInt.
                    if (cellValueNum >= columnModel.getMinValue(colName))
                        sb.append(cellValue);
                    break;
                case FLOAT:
                    final String cellValueLc = cellValue.toLowerCase();
                    // Infinity and NaN strings are written as stored, without being parsed or
                    // compared against the minimum.
                    if (cellValueLc.startsWith("+inf") || cellValueLc.startsWith("inf") || cellValueLc.startsWith("-inf") || cellValueLc.startsWith("nan"))
                        sb.append(cellValue);
                    else {
                        float cellValueNumFloat = Float.parseFloat(cellValue);
                        if (cellValueNumFloat >= columnModel.getMinValue(colName))
                            sb.append(cellValue);
                    }
                    break;
                case DOUBLE:
                    final String cellValueLc2 = cellValue.toLowerCase();
                    if (cellValueLc2.startsWith("+inf") || cellValueLc2.startsWith("inf") || cellValueLc2.startsWith("-inf") || cellValueLc2.startsWith("nan"))
                        sb.append(cellValue);
                    else {
                        double cellValueNumDouble = Double.parseDouble(cellValue);
                        if (cellValueNumDouble >= columnModel.getMinValue(colName))
                            sb.append(cellValue);
                    }
                    break;
                default:
                    sb.append(cellValue);
                    break;
            }
        }
    }

    /**
     * Linear, case-sensitive search; returns -1 when the needle is absent or null.
     */
    private int indexOf(String[] haystack, String needle) {

        int index = 0;
        for (String value : haystack) {
            if (value.equals(needle))
                return index;
            index++;
        }
        return -1;
    }

    /**
     * -1 means no column chosen yet, which buildSortingDetails turns into col_0 ascending.
     */
    int sortInternalColumnIndex = -1;
    /**
     * "asc" or "desc" once a column is chosen; null before.
     */
    String sortOrder;

    /**
     * The index is stored as it is and later looks up getInternalColumnNames(), so it must be
     * valid for that array. Example: three calls with 2 give ascending, then descending, then
     * ascending again.
     */
    public void switchVisibleColumnSortOrder(int visibleColumnIndex) {

        if (visibleColumnIndex == sortInternalColumnIndex) {
            //revert order if already sorting on this column:
            if (sortOrder == null || sortOrder.equals("desc"))
                sortOrder = "asc";
            else sortOrder = "desc";
        } else {
            sortInternalColumnIndex = visibleColumnIndex;
            sortOrder = "asc";
        }
    }

    /**
     * Keeps a reference to the connection's column model so range syntax can be typed by the
     * column being queried.
     */
    class CustomQueryParser extends QueryParser {

        ColumnModel columnModel;
        Analyzer localAnalyzer;

        public CustomQueryParser(Version version, String field, Analyzer analyzer, ColumnModel columnModel) {
            super(version, field, analyzer);
            this.columnModel = columnModel;
            localAnalyzer = analyzer;
        }


        /**
         * Numeric columns get a NumericRangeQuery instead of the text range the base parser would
         * build, e.g. col_2:[1 TO 5] on an Integer column matches 1 to 5 numerically. The single
         * inclusive flag applies to both ends. Bounds that do not parse throw
         * NumberFormatException rather than ParseException.
         */
        @Override
        protected Query getRangeQuery(String field,
                                      String part1,
                                      String part2,
                                      boolean startInclusive) throws ParseException {

            String[] numericTypes = new String[]{"Integer", "Float", "Double"};
            final int INTEGER = 0;
            final int FLOAT = 1;
            final int DOUBLE = 2;
            switch (indexOf(numericTypes, columnModel.getColumnType(field))) {

                case INTEGER:
                    int int1 = Integer.valueOf(part1);
                    int int2 = Integer.valueOf(part2);
                    return NumericRangeQuery.newIntRange(field, int1, int2, startInclusive, startInclusive);

                case FLOAT:
                    float float1 = Float.valueOf(part1);
                    float float2 = Float.valueOf(part2);
                    return NumericRangeQuery.newFloatRange(field, float1, float2, startInclusive, startInclusive);

                case DOUBLE:
                    double double1 = Double.valueOf(part1);
                    double double2 = Double.valueOf(part2);
                    return NumericRangeQuery.newDoubleRange(field, double1, double2, startInclusive, startInclusive);

                // Non-numeric and unknown columns keep the base parser's text range behaviour.
                default:
                    return super.getRangeQuery(field, part1, part2, startInclusive);
            }
        }
    }
}
