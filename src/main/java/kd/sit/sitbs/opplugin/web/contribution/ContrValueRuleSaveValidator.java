/*
 * Checks value-rule records on save or submit in three passes. First, each record gets its own
 * field checks, and records are sorted by their wptype code. Code A records must be unique per
 * group within the batch, and code B records must be unique per group and welpayer pair. The keys
 * gathered in that pass then drive two queries against current versions of sitbs_contrvaluerule,
 * leaving out the batch's own numbers. Any stored match is reported as an error on the matching
 * batch record.
 */
package kd.sit.sitbs.opplugin.web.contribution;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ContrValueRuleSaveValidator extends AbstractValidator {
    private static final String WP_TYPE = "wptype";
    private static final String VALUE_METHOD="valuemethod";

    @Override
    public void validate() {
        // Any other operation key, such as delete or audit, skips all checks.
        if (!"save".equals(this.getOperateKey()) && !"submit".equals(this.getOperateKey())) {
            return;
        }

        // One builder is reused for every code B key and emptied after each use, so keys from
        // earlier records never leak into later ones.
        StringBuilder sbd = new StringBuilder();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // 用于判重的通用参保单位集合
        Set<Long> groupIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        // 用于判重的参保单位集合
        Set<String> groupWelPerIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        // The welpayer and group id sets feed the database query below; the exact pairing is
        // checked later in memory.
        Set<Long> welpayerIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Set<Long> welGroupIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        // 过滤通用参保单位
        Set<String> commonNumberSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        // Numbers of the code B records accepted so far, used to keep them out of the history
        // query.
        Set<String> specifiedNumberSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        // 为了报告错误信息方便,存一下职业福利+职业群体维度的数据
        Map<Long, ExtendedDataEntity> groupMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        // Per-field checks run for every record, even one that later fails the duplicate check, so
        // a single record can collect several errors.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //校验基数取值方式为C时，固定值不能为空，参保单位类型为B时，参保单位不可为空
            checkDataByValueMethod(dataEntity);
            // 通用/指定
            String wpType = dataEntity.getDataEntity().getString(WP_TYPE);
            if (StringUtils.equals(wpType, "A")) {
                Long groupId = dataEntity.getDataEntity().getLong("group.id");
                // Set.add returns false when the id is already present, so the first record with a
                // group id is kept and each later one is marked as a duplicate.
                if (!groupIdSet.add(groupId)) {
                    // 职业福利+职业群体在本次操作中已存在
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "{0}:该基数类型在本次操作中存在多条通用参保单位的数据", "ContrValueRuleSaveValidator_2",
                        "sit-sitbs-opplugin", groupId));
                } else {
                    // 收集通用记录
                    groupMap.put(groupId, dataEntity);
                    // Only the first record's number is kept, so the history query skips the
                    // stored row this record may replace.
                    commonNumberSet.add(dataEntity.getDataEntity().getString("number"));
                }
            } else if (StringUtils.equals(wpType, "B")) {
                Long welfareId = dataEntity.getDataEntity().getLong("welpayer.id");
                Long groupId = dataEntity.getDataEntity().getLong("group.id");
                // For group 12 and welpayer 34 the key is "12-34"; the dash keeps pairs such as 1
                // and 23 apart from 12 and 3.
                String idStr = sbd.append(groupId).append('-').append(welfareId).toString();
                sbd.setLength(0);
                // As with code A, the first record with a pair wins and each repeat gets the
                // error.
                if (!groupWelPerIdSet.add(idStr)) {
                    // 职业福利+职业群体+单位在本次操作中已存在
                    this.addErrorMessage(dataEntity, MessageFormat.format(
                        ResManager.loadKDString("在本次操作中存在多条基数类型为{0} 通用参保单位为{1} 的数据", "ContrValueRuleSaveValidator_3",
                            "sit-sitbs-opplugin"),
                        groupId, welfareId));
                } else {
                    // 收集指定记录
                    welpayerIdSet.add(welfareId);
                    welGroupIdSet.add(groupId);
                    specifiedNumberSet.add(dataEntity.getDataEntity().getString("number"));
                }
            }
        }
        // 职业福利+职业群体在历史数据库中是否重复
        if (!CollectionUtils.isEmpty(groupIdSet)) {
            // This query runs only when the batch has at least one accepted code A record.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_contrvaluerule");
            QFilter contrTypeFilter = new QFilter(WP_TYPE, QCP.equals, "A");
            contrTypeFilter.and("group.id", QCP.in, groupIdSet);
            contrTypeFilter.and("iscurrentversion", QCP.equals, '1');
            // Leaving out the batch's own numbers stops a record that is being saved again from
            // clashing with its stored current version.
            contrTypeFilter.and("number", QCP.not_in, commonNumberSet);
            DynamicObject[] contrTypes = serviceHelper.query("group.id, group.name", new QFilter[] {contrTypeFilter});
            for (DynamicObject dynamicObject : contrTypes) {
                // The error goes to the first batch record for that group, taken from groupMap.
                this.addErrorMessage(groupMap.get(dynamicObject.getLong("group.id")),
                    MessageFormat.format(ResManager
                        .loadKDString("{0}:该基数类型已存在通用参保单位类型的基数取值规则", "ContrValueRuleSaveValidator_0", "sit-sitbs-opplugin"),
                        dynamicObject.getString("group.name")));
            }
        }

        // With no accepted code B records there is nothing left to compare, so validation ends
        // here.
        if (CollectionUtils.isEmpty(welpayerIdSet)) {
            return;
        }
        // 职业福利+职业福利+单位在历史数据库中是否重复
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_contrvaluerule");
        QFilter welpayerFilter = new QFilter(WP_TYPE, QCP.equals, "B");
        welpayerFilter.and("welpayer.id", QCP.in, welpayerIdSet);
        // The two IN filters match any welpayer with any group from the batch, so rows can come
        // back for pairs no record holds; the loop below checks exact pairs.
        welpayerFilter.and("group.id", QCP.in, welGroupIdSet);
        welpayerFilter.and("iscurrentversion", QCP.equals, '1');
        welpayerFilter.and("number", QCP.not_in, specifiedNumberSet);
        DynamicObject[] welpayerTypes = serviceHelper.query("welpayer.id, group.id", new QFilter[] {welpayerFilter});
        // No stored rows means no code B conflict.
        if (welpayerTypes.length == 0) {
            return;
        }
        // 以职业福利 + 职业群体 + 单位分组
        Map<Long, Set<Long>> contributionMap = Maps.newHashMapWithExpectedSize(welpayerTypes.length);
        for (DynamicObject dynamicObject : welpayerTypes) {
            // Maps each stored group id to the set of welpayer ids it already has. Example: rows
            // (group 5, welpayer 7) and (group 5, welpayer 9) give 5 -> {7, 9}.
            Set<Long> welpayerSet = contributionMap.computeIfAbsent(dynamicObject.getLong("group.id"),
                key -> Sets.newHashSetWithExpectedSize(welpayerTypes.length));
            welpayerSet.add(dynamicObject.getLong("welpayer.id"));
        }
        // 每条数据和历史数据比较
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long groupId = dataEntity.getDataEntity().getLong("group.id");
            Set<Long> storedWelpayerIds = contributionMap.get(groupId);
            // A group with no stored rows cannot conflict, so the record is skipped.
            if (storedWelpayerIds == null) {
                continue;
            }
            Long welpayerId = dataEntity.getDataEntity().getLong("welpayer.id");
            if (storedWelpayerIds.contains(welpayerId)) {
                String welfareName = dataEntity.getDataEntity().getString("welpayer.name");
                String groupName = dataEntity.getDataEntity().getString("group.name");
                this.addErrorMessage(dataEntity, MessageFormat.format(
                    ResManager.loadKDString("基数类型：{0} 在参保单位：{1} 下已存在基数取值规则", "ContrValueRuleSaveValidator_1",
                        "sit-sitbs-opplugin"),
                    groupName, welfareName));
            }
        }
    }

    /**
     * @Description: 根据基数取值方式和参保单位类型校验
     */
    private void checkDataByValueMethod(ExtendedDataEntity dataEntity){
        // Adds an error, labelled with the record's name, when value method C has no fixed value,
        // or when wptype B has no welpayer. The two checks are independent, so one record can get
        // both errors.
        DynamicObject dynamicObject=dataEntity.getDataEntity();
        String valueMethod = dynamicObject.getString(VALUE_METHOD);
        String wpType = dynamicObject.getString("wptype");

        if(StringUtils.equals("C",valueMethod)){
            //基数取值方式为C时，固定值不能为空
            BigDecimal fixedValue = dynamicObject.getBigDecimal("fixedvalue");
            // Only a missing value counts; a zero fixed value passes.
            if(Objects.isNull(fixedValue)){
                String name = dynamicObject.getString("name");
                this.addErrorMessage(dataEntity, MessageFormat.format(
                    ResManager.loadKDString("{0}:取值方式为固定值，请填写固定值", "ContrValueRuleSaveValidator_4", "sit-sitbs-opplugin"), name));
            }
        }
        if(StringUtils.equals("B",wpType)){
            //参保单位类型为B时，参保单位不可为空
            DynamicObject welfare = dynamicObject.getDynamicObject("welpayer");
            // The welpayer reference is tested for emptiness, so a cleared field triggers the
            // error.
            if(ObjectUtils.isEmpty(welfare)){
                String name = dynamicObject.getString("name");
                this.addErrorMessage(dataEntity, MessageFormat.format(
                    ResManager.loadKDString("{0}:参保单位类型为指定，请填写参保单位", "ContrValueRuleSaveValidator_5", "sit-sitbs-opplugin"), name));
            }
        }
    }

}
